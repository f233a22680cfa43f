/*
 * Checks UnityPluginActivity on its own. One test adds a recording plugin twice, then delivers an
 * activity result and destroys the activity, expecting one call of each in that order. The other
 * sends a message and reads it back from UnityPlayer's recorded messages.
 */
package com.draderel.unityutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginActivityTest {

	@Test
	public void pluginAddedTwiceGetsResultAndDestroyOnce() {
		ActivityController<UnityPluginActivity> controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
		final UnityPluginActivity activity = controller.get();
		// getCurrent is set in onCreate, which setup runs.
		assertSame(activity, UnityPluginActivity.getCurrent());

		final List<String> calls = new ArrayList<String>();
		BaseUnityPlugin plugin = new BaseUnityPlugin() {
			@Override
			public void onActivityResult(Activity from, int requestCode, int resultCode, Intent data) {
				calls.add((from == activity) + " " + requestCode + " " + resultCode + " " + data.getAction());
			}

			@Override
			public void onDestroy() {
				calls.add("destroy");
			}
		};
		activity.addPlugin(plugin);
		// The second add finds the plugin already in the list, so the plugin is kept once.
		activity.addPlugin(plugin);

		// RESULT_OK is -1, which is why the expected record reads "true 7 -1 answer".
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent("answer"));
		controller.pause().stop().destroy();
		// Each call appears once, so the duplicate add did not make the plugin receive anything
		// twice.
		assertEquals(Arrays.asList("true 7 -1 answer", "destroy"), calls);
	}

	@Test
	public void unitySendMessageReachesUnity() {
		// The message list is static and shared with other tests, so it is cleared before index 0
		// is read.
		UnityPlayer.messages.clear();
		UnityPluginActivity.unitySendMessage("Receiver", "Method", "a;b");
		assertArrayEquals(new String[] { "Receiver", "Method", "a;b" }, UnityPlayer.messages.get(0));
	}

}
