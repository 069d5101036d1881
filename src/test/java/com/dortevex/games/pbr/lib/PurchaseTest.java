/*
 * Drives MainActivity's purchase calls against in-memory billing that knows two products: gem as
 * inapp at $0.99 and pass as subs at $4.99. buy starts a purchase, has the billing answer the
 * purchase screen that the activity started, and hands that answer back through onActivityResult,
 * as Play would. The tests then compare the PurchaseManager messages that the game received and
 * what the billing still lists as owned. Only PaidBilling records ownership, so purchases through
 * the plain billing never complete.
 */
package com.dortevex.games.pbr.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /** Play's billing stand-in with a buyer who pays: this exists in test code alone. */
    static class PaidBilling extends BillingServiceStandIn
    {
        /**
         * purchaseData is null until the first purchase fills it. A test may set it beforehand,
         * for example to not json, and every later purchase reuses the same value, so messages can
         * be compared with it.
         */
        String purchaseData;

        PaidBilling(Context context)
        {
            super(context);
        }

        @Override
        protected ActivityResult purchaseScreen(String sku, String type, String extraData)
        {
            // Token and signature come from the sku, so gem gives token-gem and signature-gem, and
            // that signature shows up in the game's messages.
            String token = "token-" + sku, signature = "signature-" + sku;
            if (purchaseData == null) {
                try {
                    purchaseData = new JSONObject().put("productId", sku).put("purchaseToken", token).put("developerPayload", extraData).toString();
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            // Recording the purchase lets getPurchases list it and consumePurchase remove it by
            // token.
            owned.add(new String[] {type, sku, token, purchaseData, signature});
            return new ActivityResult(Activity.RESULT_OK,
                    new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature));
        }

        List<String> owned(String type)
        {
            return getPurchases(3, "com.dortevex.games.pbr", type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaidBilling paid = new PaidBilling(app);
    private MainActivity activity;

    private void launch(BillingServiceStandIn billing) throws JSONException
    {
        billing.addProduct("gem", "inapp", "$0.99", "USD");
        billing.addProduct("pass", "subs", "$4.99", "USD");
        activity = Host.launch(new Intent(Intent.ACTION_MAIN), billing).get();
    }

    /** The purchase screen opened for request 1299 and its answer, which Play hands back to MainActivity. */
    private void buy(BillingServiceStandIn billing, String sku, String type)
    {
        activity.PurchaseItem(sku, "payload", type);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // 1299 is the request code that MainActivity uses for the purchase screen, and
        // onActivityResult is fed the same code.
        assertEquals(1299, request.requestCode);
        ActivityResult result = billing.purchase(shadowOf(app).getNextStartedActivity());
        activity.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }

    @Test
    public void unpaidPurchaseIsError5() throws JSONException
    {
        BillingServiceStandIn billing = new BillingServiceStandIn(app);
        launch(billing);
        buy(billing, "gem", "inapp");
        assertEquals(Arrays.asList("PurchaseManager.GOOGLE_OnProcess: -", "PurchaseManager.GOOGLE_OnError: Error5"), Host.received());
    }

    @Test
    public void paidInappIsConsumedThenComplete() throws JSONException
    {
        launch(paid);
        buy(paid, "gem", "inapp");
        // OnComplete joins sku, purchase data, signature, price and currency with |||. The price
        // and currency are the ones given to addProduct.
        assertEquals(Arrays.asList("PurchaseManager.GOOGLE_OnProcess: -",
                "PurchaseManager.GOOGLE_OnComplete: gem|||" + paid.purchaseData + "|||signature-gem|||$0.99|||USD"), Host.received());
        // An inapp purchase is consumed after it completes, so nothing stays owned; in the subs
        // test the purchase stays owned.
        assertEquals(Collections.emptyList(), paid.owned("inapp"));
    }

    @Test
    public void paidSubscriptionCompletesAndStaysOwned() throws JSONException
    {
        launch(paid);
        buy(paid, "pass", "subs");
        assertEquals("PurchaseManager.GOOGLE_OnComplete: pass|||" + paid.purchaseData + "|||signature-pass|||$4.99|||USD", Host.received().get(1));
        assertEquals(Collections.singletonList("pass"), paid.owned("subs"));
    }

    @Test
    public void unknownProductIsError13() throws JSONException
    {
        launch(paid);
        activity.PurchaseItem("gold", "payload", "inapp");
        // No OnProcess comes before Error13, so the unknown product is rejected before any
        // purchase screen opens.
        assertEquals(Collections.singletonList("PurchaseManager.GOOGLE_OnError: Error13"), Host.received());
    }

    @Test
    public void purchaseDataThatIsNotJsonIsError3() throws JSONException
    {
        launch(paid);
        paid.purchaseData = "not json";
        buy(paid, "gem", "inapp");
        // Index 1 skips the OnProcess message that is sent when the purchase starts.
        assertEquals("PurchaseManager.GOOGLE_OnError: Error3", Host.received().get(1));
    }

    @Test
    public void unconsumedPurchaseIsFinished() throws JSONException
    {
        launch(paid);
        // Nothing is owned yet, so this first call sends the not-exist error.
        activity.ConsumeUnconsumedPurchase();
        activity.PurchaseItem("gem", "payload", "inapp");
        paid.purchase(shadowOf(app).getNextStartedActivity()); // paid, but the answer never reached the game
        // Now gem is owned, so it is consumed and reported with its data and signature, without
        // price or currency.
        activity.ConsumeUnconsumedPurchase();

        assertEquals(Arrays.asList("PurchaseManager.OnConsumeUnconsumedPurchaseError: Not exist unconsumed purchase",
                "PurchaseManager.GOOGLE_OnProcess: -",
                "PurchaseManager.OnConsumeUnconsumedPurchase: gem|||" + paid.purchaseData + "|||signature-gem"), Host.received());
        assertEquals(Collections.emptyList(), paid.owned("inapp"));
    }

    @Test
    public void ownedCopyIsConsumedBeforeBuyingAgain() throws JSONException
    {
        launch(paid);
        activity.PurchaseItem("gem", "payload", "inapp");
        paid.purchase(shadowOf(app).getNextStartedActivity());
        // The earlier gem purchase is still owned, so this call first consumes and completes it,
        // price included, before the new purchase starts. The new screen is never answered, so
        // nothing stays owned.
        activity.PurchaseItem("gem", "payload", "inapp");

        assertEquals(Arrays.asList("PurchaseManager.GOOGLE_OnProcess: -",
                "PurchaseManager.GOOGLE_OnComplete: gem|||" + paid.purchaseData + "|||signature-gem|||$0.99|||USD",
                "PurchaseManager.GOOGLE_OnProcess: -"), Host.received());
        assertEquals(Collections.emptyList(), paid.owned("inapp"));
    }
}
