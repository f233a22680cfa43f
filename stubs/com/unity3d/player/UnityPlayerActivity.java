package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's game activity, which the game's app provides: a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}
