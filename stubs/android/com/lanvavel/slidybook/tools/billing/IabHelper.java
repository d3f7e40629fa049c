/*
 * Stand-in for the in-app billing client's IabHelper (Google's IAB v3 helper), without Google Play.
 * Setup succeeds. The products are the books of the book server stand-in's data file
 * (stubs/server/data.json): each book's "productTag" with its
 * "price" in euros, formatted as the Play store does in French ("1,99 €"). The stand-in pays
 * nothing itself: a purchase comes only from the store screen's result, as with the real helper
 * (RESULT_OK with the purchase JSON and its signature in the extras); else the flow ends as
 * canceled by the user. Listeners are called on the main looper; the purchase flow's end comes
 * through the activity's result (under Robolectric, the test gives the store screen's result back
 * as the system would).
 */
package com.lanvavel.slidybook.tools.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class IabHelper {

    private static final String TAG = "IabHelper";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /** The action of the store's purchase screen. */
    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    /** The store's extras of a purchase screen's result. */
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    /*
     * The purchase flow in progress
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Gives the details of the asked products found in the data file; no purchase.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
            JSONArray books = data.getJSONArray("books");
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                if (book.isNull("productTag") || !moreSkus.contains(book.getString("productTag"))) {
                    continue;
                }
                JSONObject details = new JSONObject();
                details.put("productId", book.getString("productTag"));
                details.put("price", String.format(Locale.FRANCE, "%.2f\u00a0\u20ac", book.getDouble("price")));
                details.put("price_currency_code", "EUR");
                inventory.addSkuDetails(new SkuDetails(details.toString()));
            }
        } catch (IOException | JSONException e) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory (querying prices of items)."), e);
        }
        return inventory;
    }

    /**
     * Opens the store's purchase screen for a result with the given request code, as the real
     * helper does, and waits: the screen's result comes back through the activity's
     * onActivityResult, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Log.i(TAG, "launchPurchaseFlow " + sku);
        this.requestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("ITEM_ID", sku), requestCode);
    }

    /**
     * Ends the purchase flow of that request code with the purchase of the store screen's result,
     * if it gives one: returns false for any other code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (disposed || purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) != null && data.getStringExtra(RESPONSE_INAPP_SIGNATURE) != null) {
            try {
                purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (JSONException e) {
                Log.e(TAG, "handleActivityResult", e);
            }
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }
}
