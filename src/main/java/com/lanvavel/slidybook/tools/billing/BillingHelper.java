/*
 * Handles two in-app billing flows through one singleton: looking up a product's details and
 * buying a product. Each public request disposes the previous IabHelper, builds a new one on App's
 * current activity, and continues only inside that helper's setup callback. Results reach the
 * caller through the two listener interfaces, with failure text taken from string resources. If a
 * purchase is refused as already owned, restoreProduct reads the purchase from the inventory of
 * that same set-up helper. The static dispose releases the helper and clears the instance.
 */
package com.lanvavel.slidybook.tools.billing;

import android.util.Log;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton around one IabHelper. Each request disposes mHelper and replaces it with
 * a fresh helper bound to the current activity, so only the most recent one is kept and released by
 * dispose().
 */
public class BillingHelper {

    /**
     * Stays null until the first getInstance call and again after dispose, so the next getInstance
     * builds a fresh object.
     */
    private static BillingHelper _instance = null;
    /**
     * Replaced by every getProductDetails and buyProduct call, so a pending setup or purchase on
     * the older helper is disposed when a newer request starts.
     */
    private IabHelper mHelper;

    private BillingHelper() {

    }

    public static BillingHelper getInstance() {
        if (_instance == null) {
            _instance = new BillingHelper();
        }
        return _instance;
    }

    /**
     * Reports through the listener exactly once: onSuccess with the SkuDetails, or onFail when
     * setup fails, the query throws, or the inventory has no details for productId.
     */
    public void getProductDetails(final String productId, final OnBillingHelperDetailsListener onBillingHelperDetailsListener) {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        if (mHelper != null) mHelper.dispose();
        mHelper = new IabHelper(App.getCurrentActivity(), base64EncodedPublicKey);
        // The inventory query needs a set-up helper, so it runs inside this callback rather than
        // straight after startSetup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    onBillingHelperDetailsListener.onFail(App.getInstance().getResources().getString(R.string.text_billing_fail));
                } else {
                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add(productId);
                    Inventory inventory;
                    try {
                        // Queries only the one requested SKU, asking for its details along with
                        // any owned purchases.
                        inventory = mHelper.queryInventory(true, additionalSkuList);
                        SkuDetails details = inventory.getSkuDetails(productId);

                        if (details != null) {
                            onBillingHelperDetailsListener.onSuccess(details);
                        } else {
                            onBillingHelperDetailsListener.onFail(App.getInstance().getResources().getString(R.string.text_billing_fail));
                        }
                    } catch (IabException e) {
                        onBillingHelperDetailsListener.onFail(App.getInstance().getResources().getString(R.string.text_billing_fail));
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A setup failure shows a toast on the current activity and never calls the listener.
     * Otherwise the listener hears the outcome only after the purchase flow returns.
     */
    public void buyProduct(final String productId, final OnBillingHelperListener onBillingHelperListener) {
        Log.d("PAYMENT", "buyProduct");
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        if (mHelper != null) mHelper.dispose();
        mHelper = new IabHelper(App.getCurrentActivity(), base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("PAYMENT", "mHelper initialized");
                if (!result.isSuccess()) {
                    GlobalDialog.showMessage(App.getCurrentActivity(), App.getInstance().getResources().getString(R.string.text_billing_error));
                } else {
                    Log.d("PAYMENT", "mHelper initialized without error");
                    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.d("PAYMENT", "achat finalisé");
                            if (result.isSuccess()) {
                                Log.d("PAYMENT", "CASE 1");
                                onBillingHelperListener.onSuccess(purchase);
                            } else if (result.getResponse() == 7) {
                                // Item already owned: restore it instead
                                Log.d("PAYMENT", "CASE 2");
                                restoreProduct(productId, onBillingHelperListener);
                            } else {
                                Log.d("PAYMENT", "CASE 3");
                                onBillingHelperListener.onFail(App.getInstance().getResources().getString(R.string.text_billing_error));
                            }
                        }
                    };
                    Log.d("PAYMENT", "productId : " + productId);
                    // The request code 10001 tags this purchase's result when it comes back to the
                    // activity, and this mHelper is the helper that has to receive it.
                    mHelper.launchPurchaseFlow(App.getCurrentActivity(), productId, 10001, mPurchaseFinishedListener);
                }
            }
        });
    }

    /**
     * Needs mHelper to be already set up, as it is when called from buyProduct's purchase
     * callback. Unlike getProductDetails, it does not create or set up a helper itself.
     */
    public void restoreProduct(final String productId, final OnBillingHelperListener onBillingHelperListener) {
        Log.d("PAYMENT", "restoreProduct");
        List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(productId);
        Inventory inventory;
        try {
            inventory = mHelper.queryInventory(true, additionalSkuList);
            Purchase purchase = inventory.getPurchase(productId);
            // A null purchase means the inventory query succeeded but the account does not own
            // productId.
            if (purchase != null) {
                onBillingHelperListener.onSuccess(purchase);
            } else {
                onBillingHelperListener.onFail("L'ajout du livre dans votre bibliothèque est impossible, veuillez contacter le support.");
            }
        } catch (IabException e) {
            onBillingHelperListener.onFail(App.getInstance().getResources().getString(R.string.text_book_bought_error));
            e.printStackTrace();
        }
    }

    /**
     * Static so it can be called without building an instance. After it runs, mHelper is not
     * reachable until the next request creates a helper.
     */
    public static void dispose() {
        if (_instance != null) {
            if (_instance.mHelper != null) _instance.mHelper.dispose();
            _instance = null;
        }
    }

    /**
     * Returns the helper from the latest request, which is the one that launched any pending
     * purchase flow.
     */
    public IabHelper getmHelper() {
        return mHelper;
    }

    public void setmHelper(IabHelper mHelper) {
        this.mHelper = mHelper;
    }

    public interface OnBillingHelperListener {
        void onSuccess(Purchase purchase);

        void onFail(String message);
    }

    public interface OnBillingHelperDetailsListener {
        void onSuccess(SkuDetails skuDetails);

        void onFail(String message);
    }

}
