package com.google.payment;

/**
 * Stand-in for Google Play billing's record of a paid purchase. No billing service is here; see
 * IabHelper.
 */
public class Purchase {

    private final String orderId;
    private final String sku;
    private final String developerPayload;

    /**
     * Only order id, SKU and payload are kept, with no purchase token or signature.
     */
    Purchase(String orderId, String sku, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
