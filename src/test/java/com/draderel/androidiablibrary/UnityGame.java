package com.draderel.androidiablibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Plays the game app's part for the tests and the example: starts UnityPluginActivity, binds the
 * Play billing stand-in built from a product listing, and waits for Unity messages.
 */
public class UnityGame {

	public final ActivityController<UnityPluginActivity> controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
	public final BillingServiceStandIn store;

	public UnityGame(List<String> listing) {
		UnityPlayer.messages.clear();
		store = new BillingServiceStandIn(controller.get(), listing);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	/**
	 * Idles the main looper, where bound services connect and the helper's worker threads post,
	 * until Unity has count messages (five seconds at most); returns the last of them.
	 */
	public String await(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return message(count - 1);
	}

	/**
	 * Message i as "method message", without the callback prefix.
	 */
	public static String message(int i) {
		if (i >= UnityPlayer.messages.size()) {
			return null;
		}
		String[] sent = UnityPlayer.messages.get(i);
		return sent[1].replace("AndroidPurchaseProvider_", "") + " " + sent[2];
	}

}
