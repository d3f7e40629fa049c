/*
 * Stand-in for the MobileAppTracker (MAT) SDK: nothing is measured, what it is given is logged.
 * As in the SDK, getInstance() gives the tracker made by init().
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private static MobileAppTracker instance;

    private MobileAppTracker() {
    }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        Log.i(TAG, "init " + advertiserId);
        instance = new MobileAppTracker();
        return instance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "setReferralSources " + activity);
    }

    public void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public void setExistingUser(boolean existing) {
        Log.i(TAG, "setExistingUser " + existing);
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        Log.i(TAG, "setGoogleAdvertisingId " + adId + " " + isLATEnabled);
    }

    public void setUserEmail(String userEmail) {
        Log.i(TAG, "setUserEmail " + userEmail);
    }

    public void setUserName(String userName) {
        Log.i(TAG, "setUserName " + userName);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public void measureSession() {
        Log.i(TAG, "measureSession");
    }

    public void measureAction(String eventName) {
        Log.i(TAG, "measureAction " + eventName);
    }

    public void measureAction(String eventName, MATEventItem eventItem, double revenue, String currency, String refId) {
        Log.i(TAG, "measureAction " + eventName + " " + eventItem + " " + revenue + " " + currency + " " + refId);
    }
}
