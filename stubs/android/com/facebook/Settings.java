/*
 * Stand-in for the Facebook Android SDK 3.x Settings: the app version is only logged.
 */
package com.facebook;

import android.util.Log;

public final class Settings {

    public static void setAppVersion(String appVersion) {
        Log.i("FacebookSettings", "setAppVersion " + appVersion);
    }
}
