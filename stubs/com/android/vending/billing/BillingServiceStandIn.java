// Stand-in for Google Play's billing service (a billing service is not rebuilt here): an in-memory
// service that knows the products a run gives it, and whose purchase screen always answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new HashMap<String, JSONObject>();
    /** Owned purchases, each {type, sku, purchaseToken, purchaseData, signature}. */
    protected final List<String[]> owned = new ArrayList<String[]>();

    public BillingServiceStandIn(Context context)
    {
        this.context = context;
    }

    public void addProduct(String sku, String type, String price, String currencyCode) throws JSONException
    {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("price_currency_code", currencyCode));
    }

    private JSONObject product(String sku, String type)
    {
        JSONObject product = products.get(sku);
        return product != null && product.optString("type").equals(type) ? product : null;
    }

    private static Bundle answer(int responseCode)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = product(sku, type);
            if (product != null) details.add(product.toString());
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String extraData)
    {
        // An sku that is already in owned still gets a buy intent here, where Play answers
        // ITEM_ALREADY_OWNED (7).
        if (product(sku, type) == null) return answer(ITEM_UNAVAILABLE);
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("type", type).putExtra("extraData", extraData);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** What the purchase screen that a buy intent opened hands back to its caller. */
    public ActivityResult purchase(Intent screen)
    {
        return purchaseScreen(screen.getStringExtra("sku"), screen.getStringExtra("type"), screen.getStringExtra("extraData"));
    }

    /** The buyer's answer on the purchase screen: not paid, always. */
    protected ActivityResult purchaseScreen(String sku, String type, String extraData)
    {
        return new ActivityResult(Activity.RESULT_CANCELED, new Intent());
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned) {
            if (!purchase[0].equals(type)) continue;
            skus.add(purchase[1]);
            data.add(purchase[3]);
            signatures.add(purchase[4]);
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Iterator<String[]> it = owned.iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
