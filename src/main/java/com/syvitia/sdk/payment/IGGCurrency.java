/*
 * Currency codes for item prices; each constant's name is the key looked up in an item's prices
 * map.
 */
package com.syvitia.sdk.payment;

public class IGGCurrency {

    public enum Currency {
        USD
    }
}
