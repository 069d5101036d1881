/*
 * launch registers the given billing object as the binder that Robolectric returns when the Play
 * billing bind intent is bound. It then builds MainActivity through create, start and resume, and
 * drains the main looper before it hands back the controller. received reads the messages back
 * from ShadowLog under UnityPlayer's tag.
 */
package com.dortevex.games.pbr.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Android's part under Robolectric: Play's billing service to bind, MainActivity launched, and what the game receives. */
final class Host
{
    private Host() {}

    static ActivityController<MainActivity> launch(Intent intent, BillingServiceStandIn billing)
    {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric delivers service connections through the main looper, so without this idle
        // MainActivity would not yet hold the billing service.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The messages that reached UnityPlayer.UnitySendMessage, in order, as "object.method: message". */
    static List<String> received()
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }
}
