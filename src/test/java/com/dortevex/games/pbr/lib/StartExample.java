package com.dortevex.games.pbr.lib;

import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Android opens a deep link into the game, and the game's scripts ask for it (README: mvn -B test -Dtest=StartExample). */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pbr://open?type=event"));
        MainActivity activity = Host.launch(link, new BillingServiceStandIn(RuntimeEnvironment.getApplication())).get();
        activity.GetOpenUrl();
        for (String message : Host.received()) System.out.println("The game receives " + message);
    }
}
