/*
 * Builds the notification channel and posts the local notifications that the alarm receiver
 * delivers. CreateChannel registers channel "mpro" on API 26 and later, and ShowNotification posts
 * to that same channel id, so the channel must exist before the first post. Each notification
 * opens MainActivity when tapped, and each one uses notification id 0.
 */
package com.dortevex.games.pbr.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class Notification
{
    public static void CreateChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions this does nothing, and the builder
        // below gets no channel id.
        if(notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("mpro", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("channel description");
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void ShowNotification(Context context, String message, String content)
    {
        Log.d("MPRO", "mpro ShowNotification");

        android.app.Notification notification;
        NotificationCompat.Builder builder;

        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings a running MainActivity to the front instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one pending
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "mpro");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(getNotificationIcon(context))
            .setColor(Color.rgb(0x78, 0xbe, 0x38))
            .setLargeIcon(BitmapFactory.decodeResource(
                context.getResources(),
                context.getResources().getIdentifier(context.getApplicationContext().getPackageName() + ":drawable/app_icon", null, null)
            ))
            .setContentTitle(message)
            .setContentText(content)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Id 0 is used for every post, so a new notification replaces the one still showing.
            notificationManager.notify(0, notification);
        }
    }

    private static int getNotificationIcon(Context context) {
        // From Lollipop on, the white variant app_icon_white is used, because the status bar draws
        // small icons as a single-color silhouette.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? context.getResources().getIdentifier("app_icon_white", "drawable", context.getApplicationContext().getPackageName()) :
            context.getResources().getIdentifier(context.getApplicationContext().getPackageName() + ":drawable/app_icon", null, null);
    }
}
