// Stand-in for the Unity engine's player: each message sent to the game is logged (tag "UnityPlayer") for a run to read.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i(TAG, gameObject + " " + method + " " + param);
    }
}
