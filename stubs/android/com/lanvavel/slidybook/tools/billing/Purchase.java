/*
 * Stand-in for the in-app billing client's Purchase (Google's IAB v3 helper): a purchase as the
 * store gives it, its JSON (orderId, productId, purchaseToken...) and the signature of that JSON.
 */
package com.lanvavel.slidybook.tools.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String orderId;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
