/*
 * Checks AlarmReceiver's static calls under Robolectric. Each test schedules a notification alarm,
 * fires it by sending the alarm's PendingIntent and idling the main looper, and then reads what
 * NotificationManager shows through its shadow. Robolectric records alarms without firing them, so
 * deliver does the firing by hand. Before each test, MainActivity is launched with a billing
 * service that knows no products. JUnit builds a new instance for each test, so the app, alarm and
 * notification handles are fresh each time.
 */
package com.dortevex.games.pbr.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.dortevex.games.pbr.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    @Before
    public void launchTheGame()
    {
        Host.launch(new Intent(Intent.ACTION_MAIN), new BillingServiceStandIn(app));
    }

    /** Android delivers a broadcast that the alarm sends. */
    private static void deliver(PendingIntent operation) throws PendingIntent.CanceledException
    {
        operation.send();
        // send only queues the broadcast on the main looper, and idling the looper runs
        // AlarmReceiver; without this idle the receiver has not run when the asserts check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void alarmFires(String body) throws PendingIntent.CanceledException
    {
        // The first argument identifies the alarm, because CancelNotificationAlarm takes the same
        // value. A time one minute ahead keeps the alarm in the future, since a past time
        // schedules nothing.
        AlarmReceiver.SetNotificationAlarm(3, System.currentTimeMillis() + 60000, body);
        deliver(alarms.getNextScheduledAlarm().operation);
    }

    private void showOne() throws PendingIntent.CanceledException
    {
        alarmFires("Your energy is full");
        // Exactly one notification is shown here, so a later count of zero proves that something
        // removed it.
        assertEquals(1, notifications.size());
    }

    @Test
    public void alarmShowsTheNotification() throws PendingIntent.CanceledException
    {
        long at = System.currentTimeMillis() + 60000;
        AlarmReceiver.SetNotificationAlarm(3, at, "Your energy is full");

        assertNotNull(notificationManager.getNotificationChannel("mpro"));
        // getNextScheduledAlarm also takes the alarm off the shadow's list, unlike
        // peekNextScheduledAlarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isImmutable());
        deliver(alarm.operation);

        android.app.Notification shown = notifications.getNotification(0);
        assertEquals("PBR", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon_white, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
    }

    @Test
    public void pastTimeSetsNoAlarm()
    {
        AlarmReceiver.SetNotificationAlarm(3, System.currentTimeMillis() - 1000, "Your energy is full");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void emptyBodyShowsNothing() throws PendingIntent.CanceledException
    {
        // An empty body still fires the alarm but posts no notification.
        alarmFires("");
        assertEquals(0, notifications.size());
    }

    @Test
    public void cancelRemovesTheAlarmAndClearsNotifications() throws PendingIntent.CanceledException
    {
        showOne();
        AlarmReceiver.SetNotificationAlarm(4, System.currentTimeMillis() + 60000, "Come back");
        AlarmReceiver.SetNotificationAlarm(5, System.currentTimeMillis() + 60000, "Later");
        AlarmReceiver.CancelNotificationAlarm(4);

        // showOne's alarm 3 was already taken off the list by getNextScheduledAlarm, so only 4 and
        // 5 were listed. Cancelling 4 leaves 5, whose body is Later, and also clears the
        // notification that showOne put up.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Later", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("body"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void clearRemovesShownNotifications() throws PendingIntent.CanceledException
    {
        showOne();
        AlarmReceiver.ClearReceivedNotification();
        assertEquals(0, notifications.size());
    }
}
