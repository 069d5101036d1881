/*
 * Forwards a string message to a named method on a Unity game object, but only while the current
 * Unity activity is a MainActivity; otherwise it only logs.
 */
package com.dortevex.games.pbr.lib;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SendMessageClass
{
    public static void SendMessage(String gameObject, String methodName, String message)
    {
        Activity activity = UnityPlayer.currentActivity;

        if(activity == null) {
            Log.d("MPRO", "no unity player activity");
        } else {
            // A null message is sent as an empty string.
            if(message == null) {
                message = "";
            }
            if(activity instanceof MainActivity) {
                Log.d("MPRO", "MainActivity found. " + methodName  + " : " + message);
                UnityPlayer.UnitySendMessage(gameObject, methodName, message);
            } else {
                Log.d("MPRO", "MainActivity not found. cancelled.");
            }
        }
    }
}
