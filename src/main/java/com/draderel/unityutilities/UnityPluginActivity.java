package com.draderel.unityutilities;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

/**
 * The game's main activity. It keeps its plugins, hands each of them the activity's results and
 * its destroy, and sends messages to Unity.
 */
public class UnityPluginActivity extends UnityPlayerActivity {

	private static UnityPluginActivity current = null;

	private ArrayList<BaseUnityPlugin> plugins = new ArrayList<BaseUnityPlugin>();

	/**
	 * The activity created last.
	 */
	public static UnityPluginActivity getCurrent() {
		return current;
	}

	public static void unitySendMessage(String gameObject, String method, String message) {
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}

	/**
	 * A plugin that is already kept is not added again.
	 */
	public void addPlugin(BaseUnityPlugin plugin) {
		if (!plugins.contains(plugin)) {
			plugins.add(plugin);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (BaseUnityPlugin plugin : plugins) {
			plugin.onDestroy();
		}
	}

}
