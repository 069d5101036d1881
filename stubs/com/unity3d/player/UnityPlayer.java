// Stand-in for the Unity engine's player (the engine is not served anywhere): it holds the
// running activity and logs every message sent to the game's objects under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String message)
    {
        Log.i(TAG, obj + "." + method + ": " + message);
    }
}
