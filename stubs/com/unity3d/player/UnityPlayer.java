package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's engine class, which the game's app provides. UnitySendMessage records each
 * message in order, as gameObject, method and message, and prints it.
 */
public class UnityPlayer {

	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] { gameObject, method, message });
		System.out.println(gameObject + "." + method + "(" + message + ")");
	}

}
