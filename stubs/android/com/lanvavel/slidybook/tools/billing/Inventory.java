/*
 * Stand-in for the in-app billing client's Inventory (Google's IAB v3 helper): the details of the
 * products asked for. The stand-in store records no purchase, so it never holds one.
 */
package com.lanvavel.slidybook.tools.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }
}
