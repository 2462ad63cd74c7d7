/*
 * Imitates the in-app billing helper with no billing service: unlike the library helper, which
 * binds to the Play service and answers setup, inventory and consume listeners later, this one
 * answers each listener within the call.
 */
package com.telraro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Play's in-app billing helper: no store is reachable here. Setup succeeds, the
 * inventory holds what is owned (nothing at first), every purchase ends unpaid (user cancelled) and
 * consuming removes an owned purchase. Listeners are answered at once.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String[] RESPONSE_DESCRIPTIONS = ("0:OK/1:User Canceled/2:Service Unavailable/"
            + "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
            + "7:Item Already Owned/8:Item not owned").split("/");

    private final Inventory mInventory = new Inventory();
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private int mRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Both arguments are ignored here, while the library helper keeps the key to check purchase
     * signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        logDebug("Purchase of " + sku + " with request code " + requestCode);
        // No purchase screen is opened here; the library helper starts one and reports its outcome
        // through handleActivityResult.
        int response = pay(act, sku);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase of " + sku + " not paid"), null);
            return;
        }
        Purchase purchase = new Purchase(sku);
        mInventory.addPurchase(purchase);
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), purchase);
    }

    /**
     * The store's answer to a purchase; no store is here, so the user never pays.
     */
    protected int pay(Activity act, String sku) {
        return BILLING_RESPONSE_RESULT_USER_CANCELED;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchase == null || mInventory.erasePurchase(purchase.getSku()) == null) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming"));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of " + purchase.getSku()));
        }
    }

    /**
     * Takes the result of the purchase flow's request code; any other result is not the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == mRequestCode;
    }

    public void dispose() {
        logDebug("Disposing.");
        mRequestCode = -1;
    }

    public static String getResponseDesc(int code) {
        if (code < 0 || code >= RESPONSE_DESCRIPTIONS.length) {
            return code + ":Unknown";
        }
        return RESPONSE_DESCRIPTIONS[code];
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
