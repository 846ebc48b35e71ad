/*
 * Handles in-app purchases in two stages: IabHelper's billing flow takes the payment, then credit
 * posts the paid order to the game's payment gateway. Only the gateway's answer ends the purchase.
 * The constructor starts billing setup at once, and the setup result sets available and reaches
 * onIGGPurchasePreparingFinished. purchaseOpen allows one purchase at a time: pay sets it, and
 * billing failure or any gateway reply clears it. loadItems does not use billing and fetches the
 * item list through IGGService.
 */
package com.syvitia.sdk.payment;

import android.app.Activity;

import com.google.payment.IabHelper;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's item list and purchases: billing pays, then the game's payment gateway credits.
 */
public class IGGPayment {

    /**
     * Request code for the billing flow's activity result, distinct from the login and bind
     * approval codes.
     */
    public static final int REQUEST_CODE_PURCHASE = 10001;

    public enum IGGPurchaseFailureType {
        /** Billing did not pay. */
        IAB_PURCHASE,
        /** Billing paid, but the payment gateway did not credit the purchase. */
        IGG_GATEWAY
    }

    public interface IGGPurchaseListener {
        void onIGGPurchasePreparingFinished(boolean success, String errorMsg);

        /** false when an earlier purchase is still open. */
        void onIGGPurchaseStartingFinished(boolean success);

        void onIGGPurchaseFinished(Purchase purchase);

        void onIGGPurchaseFailed(IGGPurchaseFailureType failureType, Purchase purchase);
    }

    public interface PaymentItemsListener {
        /** gameItems is never null, and empty on error. */
        void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> gameItems);
    }

    private final Activity activity;
    private final String gameId;
    private final String iggId;
    private final IGGPurchaseListener listener;
    private final IabHelper helper;
    /**
     * False until IabHelper setup reports success through the constructor's callback.
     */
    private boolean available;
    /**
     * True from pay until the purchase ends, and while it is true any further pay is refused.
     */
    private boolean purchaseOpen;

    public IGGPayment(Activity activity, String gameId, String iggId, IGGPurchaseListener listener) {
        this.activity = activity;
        this.gameId = gameId;
        this.iggId = iggId;
        this.listener = listener;
        helper = new IabHelper(activity, IGGSDK.sharedInstance().getPaymentKey());
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(boolean success, String message) {
                available = success;
                IGGPayment.this.listener.onIGGPurchasePreparingFinished(success, message);
            }
        });
    }

    public boolean isAvailable() {
        return available;
    }

    public IabHelper getIABHelper() {
        return helper;
    }

    public void loadItems(String platform, final PaymentItemsListener itemsListener) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", gameId);
        parameters.put("platform", platform);
        // Uses CGIRequestForFlatStruct, not CGIRequest, and the reply must hold an items array.
        new IGGService().CGIRequestForFlatStruct(IGGURLBundle.sharedInstance().paymentItemsURL(), parameters,
                new IGGService.CGIRequestListener() {
                    @Override
                    public void onCGIRequestFinished(IGGError iggError, JSONObject result, String responseString) {
                        // Every error path passes an empty list, so the listener never sees null
                        // or a partial list.
                        List<IGGGameItem> items = new ArrayList<IGGGameItem>();
                        if (iggError.isOccurred()) {
                            itemsListener.onPaymentItemsLoadFinished(iggError, items);
                            return;
                        }
                        try {
                            JSONArray list = result.getJSONArray("items");
                            for (int i = 0; i < list.length(); i++) {
                                items.add(new IGGGameItem(list.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            // One bad entry discards every item, and the JSON failure is reported
                            // as a remote error.
                            itemsListener.onPaymentItemsLoadFinished(IGGError.remoteError(e), new ArrayList<IGGGameItem>());
                            return;
                        }
                        itemsListener.onPaymentItemsLoadFinished(iggError, items);
                    }
                });
    }

    /** Starts the billing purchase of productId, carrying payload, unless one is still open. */
    public void pay(String productId, IGGPaymentPayload payload) {
        if (purchaseOpen) {
            listener.onIGGPurchaseStartingFinished(false);
            return;
        }
        // Set before the launch, so a billing callback that clears it always runs after it was
        // set.
        purchaseOpen = true;
        helper.launchPurchaseFlow(activity, productId, REQUEST_CODE_PURCHASE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(boolean success, String message, Purchase purchase) {
                        if (success) {
                            credit(purchase);
                        } else {
                            // A billing failure ends the purchase here without contacting the
                            // gateway, and the purchase is passed on as IabHelper gave it.
                            purchaseOpen = false;
                            listener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, purchase);
                        }
                    }
                }, payload.toString());
        // Reports the start once the launch call returns; the purchase result comes later through
        // the billing callback.
        listener.onIGGPurchaseStartingFinished(true);
    }

    /** Sends a paid purchase to the payment gateway to be credited. */
    private void credit(final Purchase purchase) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", gameId);
        parameters.put("iggid", iggId);
        parameters.put("product_id", purchase.getSku());
        parameters.put("order_id", purchase.getOrderId());
        // The developer payload that pay sent, which is the IGGPaymentPayload's JSON string.
        parameters.put("payload", purchase.getDeveloperPayload());
        new IGGService().CGIRequest(IGGURLBundle.sharedInstance().paymentGatewayURL(), parameters,
                new IGGService.CGIRequestListener() {
                    @Override
                    public void onCGIRequestFinished(IGGError iggError, JSONObject result, String responseString) {
                        // Cleared before the listener runs, so the listener may start the next
                        // purchase. A gateway failure clears it too and leaves the paid purchase
                        // to the IGG_GATEWAY failure handler.
                        purchaseOpen = false;
                        if (iggError.isNone()) {
                            listener.onIGGPurchaseFinished(purchase);
                        } else {
                            listener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, purchase);
                        }
                    }
                });
    }
}
