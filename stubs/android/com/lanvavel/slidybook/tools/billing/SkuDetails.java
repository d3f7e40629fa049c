/*
 * Stand-in for the in-app billing client's SkuDetails (Google's IAB v3 helper): a product's
 * details as the store gives them in JSON (productId, price, price_currency_code).
 */
package com.lanvavel.slidybook.tools.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String currencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        currencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    /**
     * The price formatted by the store, e.g. "1,99 €".
     */
    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
