/*
 * Reports registration and purchase events to Google Analytics and to MobileAppTracker, and also
 * logs purchases to Facebook app events. A single Analytics Tracker is built on the first report.
 * Every later call then shares it through the static currentTracker field.
 */
package com.lanvavel.slidybook.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanvavel.slidybook.model.Book;
import com.lanvavel.slidybook.tools.global.App;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

/**
 * Reports analytics events to the tracking services.
 */
public class TrackingManager {

    private static Tracker currentTracker;

    public static final boolean debug = false;

    /**
     * The context only matters on the first call; afterwards the cached tracker is returned
     * whatever context is passed.
     */
    public static final Tracker getTracker(Context context) {
        if (currentTracker == null) {
            currentTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
        }
        return currentTracker;
    }

    public static void reportRegistration(String email, String name, Context context) {
        // Sends an event with category and action only, and no label or value.
        reportGoogleAnalytics(context, "CRM", "Inscription");

        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        // Email and name are set on the shared tracker instance before the registration action is
        // measured.
        mobileAppTracker.setUserEmail(email);
        mobileAppTracker.setUserName(name);

        mobileAppTracker.measureAction("registration");

        Log.i("TRACKING", "Registration Event reported");
    }

    public static void reportPurchase(Context context, Book book, long price, String transactionId, String fCurrencyCode) {
        // The book title becomes the event label and the price becomes the event value.
        reportGoogleAnalytics(context, "Conversion", "Achat", book.getTitle(), price);

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle facebookParams = new Bundle();
        facebookParams.putString("fb_content_id", book.getProductTag());
        // Each purchase is logged as one item, and Facebook receives the price as the purchase
        // amount in fCurrencyCode.
        facebookParams.putString("fb_num_items", "1");
        facebookParams.putString("fb_currency", fCurrencyCode);
        logger.logEvent("fb_mobile_purchase", price, facebookParams);

        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
        // App.getCurrentUser() must return a user here, since its id is read directly.
        mobileAppTracker.setUserId(String.valueOf(App.getCurrentUser().getId()));
        // One unit of the product tag, with price given for both amount arguments.
        MATEventItem eventItem = new MATEventItem(book.getProductTag(), 1, price, price);
        // The price is also the revenue here, tagged with the currency code and transactionId.
        mobileAppTracker.measureAction("purchase", eventItem, price, fCurrencyCode, transactionId);

        Log.i("TRACKING", "Purchase Event reported for item { productTag :" + book.getProductTag() + ", price : " + price + "}");

    }

    private static void reportGoogleAnalytics(Context context, String category, String action) {
        Tracker t = getTracker(context);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    private static void reportGoogleAnalytics(Context context, String category, String action, String label, long value) {
        Tracker t = getTracker(context);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(value)
                .setLabel(label)
                .build());
    }

}
