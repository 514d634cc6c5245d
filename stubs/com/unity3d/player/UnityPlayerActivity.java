// Stand-in for the Unity engine's game activity: the engine is not rebuilt, this only lets the game activity run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
