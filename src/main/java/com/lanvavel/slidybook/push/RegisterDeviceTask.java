/*
 * Obtains a GCM registration id on a background thread, then on the main thread posts it to the
 * current user's device endpoint, along with country, device name, SDK level and app version. The
 * regid field carries the id between the two phases. If register throws an IOException, regid
 * stays null and nothing is posted.
 */
package com.lanvavel.slidybook.push;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.api.v3.APIJsonRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.Device;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {

    private GoogleCloudMessaging gcm;
    /**
     * Null until register succeeds; onPostExecute reads it to decide whether to post.
     */
    private String regid;

    @Override
    protected Void doInBackground(Void... params) {
        String msg;
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(App.getContext());
            }
            // This is a blocking network call, so it runs in doInBackground; a failure leaves
            // regid null.
            regid = gcm.register(Config.GCM_SENDER_ID);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
            Log.d("111", msg);
        }

        return null;
    }

    private void sendRegistrationIdToBackend(String regid) {
        // This value is sent as-is when the package lookup fails.
        String appVersion = "UNDEF";
        try {
            appVersion = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // App.getCurrentUser() must return a user here, because its id is built into the path.
        APIJsonRequest req = new APIJsonRequest<>("user/" + App.getCurrentUser().getId() + "/device", APIJsonRequest.Method.POST);
        req.addParam("country",         Locale.getDefault().getCountry());
        req.addParam("token",           regid);
        req.addParam("platform",        "android");
        req.addParam("name",            Device.getDeviceName());
        // The API level is sent as a decimal string, so 21 becomes "21".
        req.addParam("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
        req.addParam("appVersion",      appVersion);
        req.send();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (regid != null) {
            sendRegistrationIdToBackend(regid);
        }
    }
}
