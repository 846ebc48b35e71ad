/*
 * Setup only checks that a public key is given, unlike Google Play billing, which binds to the
 * billing service first.
 */
package com.google.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Google Play in-app billing. There is no store here: a purchase starts a buy
 * screen for result, and when its result comes back the purchase is unpaid. Only a test's own
 * call to setPaysForTest makes it pay.
 */
public class IabHelper {

    public static final String ACTION_BUY = "com.google.payment.BUY";

    private static boolean pays;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success, String message);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null unless success. */
        void onIabPurchaseFinished(boolean success, String message, Purchase purchase);
    }

    private final String publicKey;
    private int requestCode;
    private String sku;
    private String payload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String publicKey) {
        this.publicKey = publicKey;
    }

    /** For tests only: whether a purchase that comes back with RESULT_OK is paid. */
    public static void setPaysForTest(boolean paysForTest) {
        pays = paysForTest;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        boolean ready = publicKey != null && !publicKey.isEmpty();
        listener.onIabSetupFinished(ready, ready ? "Setup successful." : "No public key");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        this.sku = sku;
        this.payload = payload;
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku), requestCode);
    }

    /** True when the result is for the purchase that this helper started. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // The data intent is ignored and no signature is checked, unlike Google Play billing,
        // which verifies the signed purchase data.
        if (resultCode == Activity.RESULT_OK && pays) {
            listener.onIabPurchaseFinished(true, "Paid", new Purchase(UUID.randomUUID().toString(), sku, payload));
        } else {
            listener.onIabPurchaseFinished(false, "Unpaid", null);
        }
        return true;
    }
}
