/*
 * Tests the calls that MainActivity offers the game, each on an activity launched through Host
 * with a billing service that knows no products. Results come back as return values or as messages
 * that reached UnitySendMessage, which Host.received returns in order. An assertion on the whole
 * list therefore also proves that nothing else was sent.
 */
package com.dortevex.games.pbr.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a new billing object, since JUnit creates a fresh test instance for each
     * test.
     */
    private final BillingServiceStandIn billing = new BillingServiceStandIn(app);

    private static Intent link(String url)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private MainActivity launch()
    {
        return Host.launch(new Intent(Intent.ACTION_MAIN), billing).get();
    }

    @Test
    public void launchBindsBillingAndUnbindsOnDestroy()
    {
        ActivityController<MainActivity> controller = Host.launch(link("pbr://open?type=event"), billing);
        MainActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(billing, activity.mService);
        assertNull("onStart takes the link's data", activity.getIntent().getData());

        controller.pause().stop().destroy();
        // Destroying the activity unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void deepLinkReachesTheGame()
    {
        Intent link = link("pbr://open?type=event");
        // The manifest routes a pbr link to MainActivity, so Android starts the game for it.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Host.launch(link, billing).get().GetOpenUrl();
        // One link gives one OnDeepUrl message, which carries the full URL.
        assertEquals(Collections.singletonList("SdkManager.OnDeepUrl: pbr://open?type=event"), Host.received());
    }

    @Test
    public void noDeepLinkSendsNothing()
    {
        // An ACTION_MAIN launch carries no data, so GetOpenUrl sends no message.
        launch().GetOpenUrl();
        assertTrue(Host.received().isEmpty());
    }

    @Test
    public void packageName()
    {
        assertEquals("com.dortevex.games.pbr", launch().GetPackageName());
    }

    @Test
    public void diskSpaceIsTheAvailableBytes()
    {
        ShadowStatFs.registerStats("/data/games", 100, 20, 10);
        // registerStats takes 100 total, 20 free and 10 available blocks. The result is 10 blocks
        // times BLOCK_SIZE, so available blocks count here, not free ones.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, launch().GetDiskSpace("/data/games"));
    }

    @Test
    public void checkPermissionAnswersDeniedThenGranted()
    {
        MainActivity activity = launch();
        activity.CheckPermission(Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Each check sends one message, chosen by the permission's state at call time: denied
        // before the grant, granted after it.
        activity.CheckPermission(Manifest.permission.CAMERA);

        assertEquals(Arrays.asList("SdkManager.OnDeniedPermission: android.permission.CAMERA",
                "SdkManager.OnGrantedPermission: android.permission.CAMERA"), Host.received());
    }

    @Test
    public void requestPermissionsReportsTheResult()
    {
        MainActivity activity = launch();
        String[] permissions = {Manifest.permission.CAMERA};
        activity.RequestPermissions(permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));

        // The four results map as follows: granted gives success, denied gives deny, and an empty
        // results array gives deny. Request code 7 sends the code itself as the message, even
        // though the permission was granted.
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[0]);
        activity.onRequestPermissionsResult(7, permissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("SdkManager.OnFinishPermissionCheck: success", "SdkManager.OnFinishPermissionCheck: deny",
                "SdkManager.OnFinishPermissionCheck: deny", "SdkManager.OnFinishPermissionCheck: 7"), Host.received());
    }
}
