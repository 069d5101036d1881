package com.dortevex.games.pbr.lib;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SendMessageClass
{
    public static void SendMessage(String obj, String fnc, String msg)
    {
        Activity obtainedAct = UnityPlayer.currentActivity;

        if(obtainedAct == null) {
            Log.d("MPRO", "no unity player activity");
        } else {
            if(msg == null) {
                msg = "";
            }
            if(obtainedAct instanceof MainActivity) {
                Log.d("MPRO", "MainActivity found. " + fnc  + " : " + msg);
                UnityPlayer.UnitySendMessage(obj, fnc, msg);
            } else {
                Log.d("MPRO", "MainActivity not found. cancelled.");
            }
        }
    }
}
