// Stand-in for Unity's player (the host engine is not rebuilt): the current activity and the
// message channel to the game's scripts, which here writes each message to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
