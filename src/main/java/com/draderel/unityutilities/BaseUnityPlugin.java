package com.draderel.unityutilities;

import android.app.Activity;
import android.content.Intent;

/**
 * Base class of the plugins that a UnityPluginActivity keeps. Both calls do nothing unless a
 * plugin overrides them.
 */
public class BaseUnityPlugin {

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
	}

}
