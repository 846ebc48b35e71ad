/*
 * Parses one item for sale from the server's item list and keeps its prices in a nested
 * ItemPurchase. IGGPayment.loadItems builds one per entry. A missing id, title, point or prices
 * field throws JSONException and fails the whole list. ItemPurchase keeps every currency's price
 * and formats the one for the chosen currency, which is USD unless changed.
 */
package com.syvitia.sdk.payment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item that the game sells, as the game's server lists it.
 */
public class IGGGameItem {

    private final String id;
    private final String title;
    private final int flag;
    private final int point;
    private final ItemPurchase purchase;

    /** Reads "id", "title", "flag", "point" and "prices", a price for each currency code. */
    IGGGameItem(JSONObject item) throws JSONException {
        id = item.getString("id");
        title = item.getString("title");
        // flag is optional and defaults to 0, while point is required.
        flag = item.optInt("flag");
        point = item.getInt("point");
        purchase = new ItemPurchase(item.getJSONObject("prices"));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getFlag() {
        return flag;
    }

    public int getPoint() {
        return point;
    }

    public ItemPurchase getPurchase() {
        return purchase;
    }

    /** An item's prices, one of which is shown at a time. */
    public static class ItemPurchase {

        private final Map<String, Double> prices = new HashMap<String, Double>();
        private IGGCurrency.Currency currency = IGGCurrency.Currency.USD;

        ItemPurchase(JSONObject json) throws JSONException {
            // Every key becomes a currency code, whether or not IGGCurrency names it, and a
            // non-numeric price throws.
            for (Iterator<String> codes = json.keys(); codes.hasNext();) {
                String code = codes.next();
                prices.put(code, json.getDouble(code));
            }
        }

        public void setCurrency(IGGCurrency.Currency currency) {
            this.currency = currency;
        }

        /** The price in the chosen currency, such as "0.99"; throws when the item has none. */
        public String getFormattedPrice() {
            Double price = prices.get(currency.name());
            if (price == null) {
                throw new IllegalStateException("No price in " + currency);
            }
            // Always two decimals with a dot: 4.5 prints as 4.50, even where the device locale
            // would write a comma.
            return String.format(Locale.US, "%.2f", price);
        }

        public String getCurrencyDisplay() {
            return currency.name();
        }
    }
}
