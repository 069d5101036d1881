/*
 * Schedules, cancels and delivers local notifications for a Unity game through AlarmManager.
 * SetNotificationAlarm packs the app label and a body into a broadcast intent keyed by nid. When
 * the alarm fires, onReceive reads those extras back and passes them to
 * Notification.ShowNotification. CancelNotificationAlarm rebuilds a matching intent from the same
 * nid to drop the alarm, and both it and ClearReceivedNotification clear every notification the
 * app has shown. The static methods take their context from UnityPlayer.currentActivity and do
 * nothing while no activity is set.
 */
package com.dortevex.games.pbr.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        String title, body;
        Log.d("MPRO", "BroadcastReceiver");
        title = intent.getStringExtra("title");
        body = intent.getStringExtra("body");

        // Both extras must be present and non-empty; a broadcast missing either one posts nothing.
        if(title != null && body != null && !title.equals("") && !body.equals("")) {
            Notification.ShowNotification(context, title, body);
        }
    }

    public static void SetNotificationAlarm(int nid, long triggerAtMillis, String body)
    {
        Activity activity = UnityPlayer.currentActivity;
        if(activity != null) {
            Context context = activity.getApplicationContext();
            if(context != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                int resId;

                // A trigger time already in the past is dropped without any callback; for example,
                // now minus 1000 ms schedules nothing. The channel is created here so that it
                // exists on API 26 and later before the alarm can fire.
                if(alarmManager != null && triggerAtMillis >= System.currentTimeMillis()) {
                    Notification.CreateChannel(context);

                    // The notification title is always the app's label resource, never a value
                    // from the caller.
                    resId = context.getApplicationInfo().labelRes;
                    Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                    alarmIntent.putExtra("title", context.getString(resId));
                    alarmIntent.putExtra("body", body);

                    // nid is the request code, which keeps the pending intents of different nids
                    // apart and lets CancelNotificationAlarm find this one by nid alone.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nid, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                    Log.d("MPRO", "SetNotificationAlarm Success");
                }
            }
        }
    }

    public static void CancelNotificationAlarm(int nid)
    {
        Activity activity = UnityPlayer.currentActivity;
        if(activity != null) {
            Context context = activity.getApplicationContext();
            if(context != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if(alarmManager != null) {
                    // The extras are left out because pending-intent matching compares the
                    // component and request code, not extras, so this intent with the same nid
                    // finds the alarm set earlier.
                    Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nid, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    if(pendingIntent != null) {
                        alarmManager.cancel(pendingIntent);
                        pendingIntent.cancel();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears all shown notifications of the app, not just the one tied to nid.
                        notificationManager.cancelAll();
                        Log.d("MPRO", "canceled.");
                    } else {
                        Log.d("MPRO", "no canceled");
                    }
                }
            }
        }
    }

    public static void ClearReceivedNotification() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            Context context = activity.getApplicationContext();
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        }
    }
}
