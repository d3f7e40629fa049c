/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served): no push
 * registration is made; the registration id is made from the sender ids, "gcm-" + ids joined by ",".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        String registrationId = "gcm-" + TextUtils.join(",", senderIds);
        Log.i("GoogleCloudMessaging", "register " + registrationId);
        return registrationId;
    }
}
