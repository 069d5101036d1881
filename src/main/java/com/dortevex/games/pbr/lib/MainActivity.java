/*
 * Unity host activity that drives Google Play in-app billing through the bound
 * IInAppBillingService (API version 3) and reports each outcome to Unity objects through
 * SendMessageClass. onCreate binds the service, but its proxy arrives later in mService, so
 * billing calls expect the connection to be up. PurchaseItem consumes an owned copy of an "inapp"
 * product, caches the product's details in cachedSkuDetails, then launches the buy flow with
 * request code 1299. onActivityResult reads that cache to consume the purchase and report it. The
 * activity also keeps the launch deep link and answers permission and disk-space queries.
 */
package com.dortevex.games.pbr.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity
{
    private final String LOGID = "MPRO";

    private boolean isInitialized = false;

    /**
     * Billing service proxy; it stays null until onServiceConnected runs after the asynchronous
     * bind in InitializeInAppBilling.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * Value of the "type" query parameter from the launching URI, captured in onStart.
     */
    private String executeType = null;

    /**
     * Details of the product last looked up by GetSkuDetail. onActivityResult takes the type,
     * price and currency from here, so this must describe the product being bought.
     */
    private SkuDetails cachedSkuDetails;

    /**
     * Full data string of the launching intent, read in onCreate before onStart clears the intent
     * data.
     */
    private String openUrl = null;

    /**
     * Response code the billing service returns for success; every billing result is compared with
     * it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        InitializeInAppBilling();
        if(!isInitialized) isInitialized = true;

        // This read must happen here, because onStart, which follows onCreate, sets the intent
        // data to null.
        openUrl = getIntent().getDataString();

        Log.d(LOGID, " created.");
    }

    /**
     * Sends the deep link to SdkManager.OnDeepUrl; nothing is sent when the activity was launched
     * without data.
     */
    public void GetOpenUrl() {
        if(openUrl != null) {
            SendMessageClass.SendMessage("SdkManager", "OnDeepUrl", openUrl);
        }
    }

    @Override
    protected void onStart()
    {
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            String param;

            // For a launch URI whose query is type=event, executeType becomes "event"; an absent
            // or empty parameter keeps the previous value.
            param = uri.getQueryParameter("type");
            if(param != null && !param.isEmpty()) {
                executeType = param;
                Log.d(LOGID, "executeType setted.");
            }
            // Clearing the data keeps a later onStart on the same intent from reading the
            // parameter again.
            getIntent().setData(null);
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch(requestCode)
        {
            // 1299 is the request code PurchaseItem passes to startIntentSenderForResult, so only
            // results of the buy flow land here.
            case 1299:
                String purchaseData, signature;
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == Activity.RESULT_OK) {
                    int responseCode = 0;
                    try {
                        JSONObject purchase = new JSONObject(purchaseData);
                        String sku = purchase.getString("productId");
                        String purchaseToken = purchase.getString("purchaseToken");

                        // Without cached details nothing is reported, because price and currency
                        // come only from the cache.
                        if(cachedSkuDetails != null) {
                            Log.d(LOGID, "Current Sku = " + sku + ", cachedSkuDetails sku = " + cachedSkuDetails.getSku() + ", type = " + cachedSkuDetails.getType());

                            // Consumable "inapp" items are consumed before success is reported so
                            // they can be bought again; other types are reported without
                            // consuming.
                            if(cachedSkuDetails.getType().equals("inapp")) {
                                responseCode = mService.consumePurchase(3, getPackageName(), purchaseToken);
                                Log.d(LOGID, "ConsumeCode" + Integer.toString(responseCode));

                                if(responseCode == BILLING_RESPONSE_RESULT_OK) {
                                    // Unity receives five fields joined by "|||": sku, raw
                                    // purchase JSON, signature, price and currency code.
                                    SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnComplete",
                                            sku + "|||" + purchaseData + "|||" + signature + "|||" + cachedSkuDetails.getPrice() + "|||" + cachedSkuDetails.getPriceCurrencyCode());
                                } else {
                                    SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError", "CunsumePurchase Response : " + String.valueOf(responseCode));
                                }
                            } else {
                                SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnComplete",
                                        sku + "|||" + purchaseData + "|||" + signature + "|||" + cachedSkuDetails.getPrice() + "|||" + cachedSkuDetails.getPriceCurrencyCode());
                            }
                        }
                    }
                    catch (JSONException e) {
                        Log.d(LOGID, "Failed to parse purchase data.");
                        SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError", "Error3");
                        e.printStackTrace();
                    }
                    catch (RemoteException e)
                    {
                        SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError", "Error4");
                        e.printStackTrace();
                    }
                } else {
                    // A cancelled or failed buy flow ends here, and the purchase data is not
                    // parsed.
                    SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError", "Error5");
                }
                break;
        }

        // Runs for every request code, including 1299, so the base Unity activity still sees all
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String GetPackageName()
    {
        return getApplicationContext().getPackageName();
    }

    public long GetDiskSpace(String path)
    {
        File f = new File(path);
        StatFs stats = new StatFs(f.getAbsolutePath());
        // Both factors are widened to long before multiplying; for example, 1,000,000 free blocks
        // of 4096 bytes give 4,096,000,000 bytes, past the int limit of 2,147,483,647.
        return (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // mService is set only after the connection came up, so the unbind runs only for a
        // connected service.
        if(mService != null) unbindService(mServiceConn);
    }

    /// Google in apppurchase initializer
    void InitializeInAppBilling(){
        // These callbacks arrive on the main thread after bindService returns, so mService is
        // still null for a while after onCreate.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOGID, "Billing service disconnected.");
                mServiceConn = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the Play Store app rather than any service that
        // answers this action.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        Log.d(LOGID, "initialize google billing server complete");
    }

    private void UpdateCachedSkuDetails(JSONObject jsonSkuDetails) {
        // Cleared first so that a parse failure leaves the cache empty rather than holding the
        // previous product.
        cachedSkuDetails = null;

        try {
            Log.d(LOGID, jsonSkuDetails.toString());
            cachedSkuDetails = new SkuDetails(jsonSkuDetails);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the service for one product of the given type ("inapp" or "subs"), then returns and
     * caches its detail JSON. It returns null when the service is not yet connected, the call
     * throws, the response code is not OK, the list is empty or no entry's productId matches. A
     * null productId sends an empty list and so never matches.
     */
    JSONObject GetSkuDetail(String productId, String purchaseType) {
        if (mService == null) {
            return null;
        }

        ArrayList<String> skuList = new ArrayList<String>();
        if (productId != null) {
            skuList.add(productId);
        }

        Bundle skuDetails = new Bundle();
        skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            skuDetails = mService.getSkuDetails(3, getPackageName(), purchaseType, skuDetails);
            Log.d(LOGID, "getSkuDetails() - success return Bundle");
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.w(LOGID, "getSkuDetails() - fail!");
            return null;
        }

        int response;
        response = skuDetails.getInt("RESPONSE_CODE");
        Log.i(LOGID, "getSkuDetails() - \"RESPONSE_CODE\" return " + String.valueOf(response));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return null;
        }

        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        Log.i(LOGID, "getSkuDetails() - \"DETAILS_LIST\" return " + responseList.toString());
        if (responseList.size() == 0) {
            return null;
        } else {
            // Entries that fail to parse are skipped; the first entry whose productId equals the
            // requested one wins.
            for (String thisResponse : responseList) {
                try {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");

                    if (sku.equals(productId)) {
                        UpdateCachedSkuDetails(object);
                        return object;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Walks the owned "inapp" purchases page by page. For the first purchase whose sku equals
     * productId, it fetches the price, consumes the purchase, reports GOOGLE_OnComplete or Error5,
     * and returns. A non-OK or incomplete page ends the walk with no message to Unity.
     */
    private void ConsumePurchase(String productId, String extraData) {
        String continuationToken = null;
        int responseCode;
        while(true) {
            Bundle ownerItems = null;
            try {
                // A RemoteException leaves ownerItems null, which ends the loop below.
                ownerItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
            } catch (RemoteException ex) {}

            if (ownerItems == null) {
                break;
            }

            responseCode = ownerItems.getInt("RESPONSE_CODE");

            if(responseCode != BILLING_RESPONSE_RESULT_OK || !ownerItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownerItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownerItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                // fail
                return;
            }

            ArrayList<String> ownedSkus = ownerItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownerItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownerItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // The three lists are parallel: index i in each one refers to the same purchase.
            for(int i=0;i<purchaseDataList.size();++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);

                if(!sku.equals(productId)) {
                    continue;
                }

                // Also refreshes cachedSkuDetails as a side effect of GetSkuDetail.
                JSONObject skuDetail = GetSkuDetail(productId, "inapp");
                if(skuDetail != null) {
                    String price = null;
                    String currencyCode = null;
                    try {
                        price = skuDetail.getString("price");
                        currencyCode = skuDetail.getString("price_currency_code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject purchase = null;
                    try {
                        purchase = new JSONObject(purchaseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(purchase != null) {
                        String purchaseToken = purchase.optString("purchaseToken");
                        try {
                            responseCode = mService.consumePurchase(3, getPackageName(), purchaseToken);

                            Log.d(LOGID, "ConsumeCode" + Integer.toString(responseCode));

                            if(responseCode == BILLING_RESPONSE_RESULT_OK) {
                                SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnComplete",
                                        sku + "|||" + purchaseData + "|||" + signature + "|||" + price + "|||" + currencyCode);
                            } else {
                                SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError", "Error5");
                            }
                            return;

                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Reached only when the matching purchase was not consumed; it stops scanning this
                // page and moves on to the next one, if any.
                break;
            }

            // An absent or empty token means the last page has been read.
            continuationToken = ownerItems.getString("INAPP_CONTINUATION_TOKEN");
            if (continuationToken == null) break;
            else if (continuationToken.length() <= 0) break;
        }
    }

    /**
     * Starts the Play buy flow for productId; the final result comes later through
     * onActivityResult. Unity hears GOOGLE_OnProcess once the flow is launched. It hears Error13
     * when the product details can't be found, Error1 when no buy intent is returned and Error2
     * when the bundle has no pending intent.
     */
    public void PurchaseItem(String productId, String extraData, String purchaseType) {
        Bundle buyIntentBundle = null;
        // Stays -1 if getBuyIntent throws, which leads to the Error1 branch and logs "Error.-1".
        int ret = -1;
        Log.d(LOGID, "PurchaseItem " + purchaseType);

        if(purchaseType.equals("inapp")) {
            Log.d(LOGID, "inapp ConsumePurchase");
            // Any owned copy of the same product is consumed and reported first, since Play does
            // not sell an "inapp" item again while a copy is still owned.
            ConsumePurchase(productId, extraData);
        } else if(purchaseType.equals("subs")) {
            Log.d(LOGID, "subs Check subscribe");
        }

        // This lookup must succeed and refresh cachedSkuDetails before the launch, because
        // onActivityResult reports price and currency from that cache.
        JSONObject skuDetail = GetSkuDetail(productId, purchaseType);
        if(skuDetail != null) {
            UpdateCachedSkuDetails(skuDetail);

            Log.d(LOGID, "PurchaseItem2");

            try {
                buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productId, purchaseType, extraData);
                ret = buyIntentBundle.getInt("RESPONSE_CODE");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if(buyIntentBundle != null && ret == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                if(pendingIntent != null) {
                    try {
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1299, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                    // Sent after the launch attempt, also when startIntentSenderForResult threw.
                    SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnProcess", "-");
                } else {
                    SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError","Error2");
                }
            } else {
                Log.d(LOGID, "Error." + Integer.toString(ret));
                SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError","Error1");
            }
        } else {
            SendMessageClass.SendMessage("PurchaseManager", "GOOGLE_OnError","Error13");
        }
    }

    /**
     * Reads only the first page of owned "inapp" purchases and consumes its first entry. On
     * success it sends sku, purchase JSON and signature joined by "|||" to
     * OnConsumeUnconsumedPurchase. An empty list or a non-OK response goes to
     * OnConsumeUnconsumedPurchaseError. Any other exception, including a parse failure, is only
     * printed.
     */
    public void ConsumeUnconsumedPurchase() {
        Log.d(LOGID, "ConsumeUnconsumedPurchase");

        try {
            Bundle unconsumedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int response = unconsumedItems.getInt("RESPONSE_CODE");
            if(response == BILLING_RESPONSE_RESULT_OK) {

                ArrayList<String> ownedSkus = unconsumedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = unconsumedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = unconsumedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String[] token = new String[purchaseDataList.size()];

                if(purchaseDataList != null && purchaseDataList.size() > 0) {

                    // only the first unconsumed purchase is handled per call
                    int i = 0;
                    if(i < purchaseDataList.size()) {

                        String sku = ownedSkus.get(i);
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);

                        JSONObject purchase = new JSONObject(purchaseData);
                        token[i] = purchase.getString("purchaseToken");
                        try {
                            int consumeResult = mService.consumePurchase(3, getPackageName(), token[i]);
                            Log.d(LOGID, "ConsumeCode" + Integer.toString(consumeResult));
                            if(consumeResult == BILLING_RESPONSE_RESULT_OK) {
                                SendMessageClass.SendMessage("PurchaseManager", "OnConsumeUnconsumedPurchase",
                                        sku + "|||" + purchaseData + "|||" + signature);
                            } else {
                                SendMessageClass.SendMessage("PurchaseManager", "OnConsumeUnconsumedPurchaseError", "Fail to consume unconsumed purchase");
                            }
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    SendMessageClass.SendMessage("PurchaseManager", "OnConsumeUnconsumedPurchaseError", "Not exist unconsumed purchase");
                }
            } else {
                SendMessageClass.SendMessage("PurchaseManager", "OnConsumeUnconsumedPurchaseError", Integer.toString(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the check reports granted without
     * asking.
     */
    public void CheckPermission(String permission) {
        // 안드로이드 버전이 6.0 이상인 경우
        if (Build.VERSION.SDK_INT >= 23) {
            // 요청된 권한이 있는지 없는지 체크한다.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                SendMessageClass.SendMessage("SdkManager", "OnGrantedPermission", permission);
            } else {
                SendMessageClass.SendMessage("SdkManager", "OnDeniedPermission", permission);
            }
        } else {
            SendMessageClass.SendMessage("SdkManager", "OnGrantedPermission", permission);
        }
    }

    /**
     * Both branches issue the same request with code 1, which onRequestPermissionsResult maps to
     * success or deny; only permission[0] is used for the rationale check.
     */
    public void RequestPermissions(String[] permission) {
        // 이전에 이 권한을 요청해서 거부한 경우에도 다시 권한을 요청한다.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
            ActivityCompat.requestPermissions(this, permission, 1);
        } else {
            // 이 권한에 대해서 처음으로 요청하는 것이면, 간단히 권한을 요청한다.
            ActivityCompat.requestPermissions(this, permission, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 권한 요청을 성공적으로 완료 한 경우
                    SendMessageClass.SendMessage("SdkManager", "OnFinishPermissionCheck", "success");
                } else {
                    SendMessageClass.SendMessage("SdkManager", "OnFinishPermissionCheck", "deny");
                }
                return;
            default:
                // Any other request code is passed to Unity as its decimal string; for example, 7
                // becomes "7".
                SendMessageClass.SendMessage("SdkManager", "OnFinishPermissionCheck", Integer.toString(requestCode));
        }

    }
}
