package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which runs the game engine: the engine is not part of this
 * project. UnityPlayerProxyActivity starts it.
 */
public class UnityPlayerActivity extends Activity {
}
