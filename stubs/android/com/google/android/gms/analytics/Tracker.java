/*
 * Stand-in for Google Play services' analytics Tracker: hits are logged, not sent, with the screen
 * name set on the tracker (&cd) as the real tracker adds it to each hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        Log.i("GoogleAnalytics", trackingId + " send " + hit);
    }
}
