/*
 * Stand-in for the in-app billing client's IabHelper (Google's IAB v3 helper), without Google Play.
 * Setup succeeds. The products are the books of the book server stand-in's data file
 * (stubs/server/data.json): each book's "productTag" with its
 * "price" in euros, formatted as the Play store does in French ("1,99 €"). Nothing is ever paid:
 * a purchase flow ends as canceled by the user, unless a test sets testPurchaseSucceeds.
 * Listeners are called on the main looper; the purchase flow's end comes through the activity's
 * result (under Robolectric, the test gives the store screen's result back as the system would).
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
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    /**
     * For tests only: when true, a purchase flow ends paid (a Purchase with orderId
     * "stub-order-n" and signature "stub-signature"). False by default: the flow ends unpaid.
     */
    public static boolean testPurchaseSucceeds = false;

    private static int orderCount = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    /*
     * The purchase flow in progress
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private Purchase pendingPurchase;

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
                if (!disposed && listener != null) {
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
        if (!querySkuDetails || moreSkus == null) {
            return inventory;
        }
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
                details.put("type", "inapp");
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
     * onActivityResult, which hands it to handleActivityResult. Paid only when testPurchaseSucceeds
     * is set, else the flow ends canceled.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Log.i(TAG, "launchPurchaseFlow " + sku);
        this.requestCode = requestCode;
        purchaseListener = listener;
        pendingPurchase = null;
        if (testPurchaseSucceeds) {
            orderCount++;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "stub-order-" + orderCount);
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", "stub-token-" + orderCount);
                pendingPurchase = new Purchase(json.toString(), "stub-signature");
            } catch (JSONException e) {
                Log.e(TAG, "launchPurchaseFlow", e);
            }
        }
        act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("ITEM_ID", sku), requestCode);
    }

    /**
     * Ends the purchase flow of that request code: returns false for any other code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (disposed || purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        Purchase purchase = pendingPurchase;
        purchaseListener = null;
        pendingPurchase = null;
        if (resultCode == Activity.RESULT_OK && purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
        pendingPurchase = null;
    }
}
