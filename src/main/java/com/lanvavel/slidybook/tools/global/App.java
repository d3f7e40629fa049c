/*
 * Sets up process-wide services when the application starts and keeps global UI and session state
 * in static fields. onCreate builds a Volley queue whose requests carry the cookies from
 * APIRequest's HTTP client, configures the image loader, and adjusts Config flags from device
 * memory, CPU, screen size and storage. It also initialises the tracking and SDK settings. The
 * static context is set near the start of onCreate because Device reads it later in the same
 * method. The other statics are filled in by setters, and BillingHelper and GlobalDialog read the
 * current activity.
 */
package com.lanvavel.slidybook.tools.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.PopupWindow;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.lanvavel.slidybook.layout.drawer.DrawerAdapter;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.api.APIRequest;
import com.lanvavel.slidybook.tools.image.CustomImageDownloader;
import com.facebook.Settings;
import com.mobileapptracker.MobileAppTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sromku.simple.storage.SimpleStorage;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

public class App extends Application {

    /**
     * Assigned only at the end of onCreate, so getInstance returns null until startup has
     * finished.
     */
    private static App sInstance;
    private static User user = null;
    private static FragmentManager fragmentManager = null;
    /**
     * The reference point for getUptime, recorded before any other startup work.
     */
    private static long start;
    private static Context context;
    /**
     * Null until an activity registers itself through setCurrentActivity. Code that casts or shows
     * dialogs on it depends on this being set.
     */
    private static Activity currentActivity;
    private static DrawerAdapter drawerAdapterTop;
    private static DrawerAdapter drawerAdapterBottom;
    private static PopupWindow currentPopupWindow;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();

        start = SystemClock.uptimeMillis();

        // Has to be set before the Device calls below, because they reach resources and the window
        // service through App.getContext().
        context = getApplicationContext();

        // Volley requests reuse the session cookies held by APIRequest's HTTP client. The header
        // is rebuilt from that store on every send, so cookies set later are picked up. Example:
        // cookies a=1 and b=2 give "a=1; b=2".
        HttpClientStack stack = new HttpClientStack(AndroidHttpClient.newInstance("volley/0")) {
            @Override
            public HttpResponse performRequest(Request<?> request, Map<String, String> headers)
                    throws IOException, AuthFailureError {
                String cookieValue = "";
                for (final Cookie cookie : APIRequest.getHttpClient().getCookieStore().getCookies()) {
                    if (!cookieValue.equals("")) cookieValue += "; ";
                    cookieValue += cookie.getName() + "=" + cookie.getValue();
                }
                // Replaces any Cookie header already in the request's headers. When the store is
                // empty, the header is an empty string.
                headers.put("Cookie", cookieValue);

                return super.performRequest(request, headers);
            }
        };

        // The queue is built once here with the cookie stack, so the lazy branch in
        // getRequestQueue runs only if this field is still null.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext(), stack);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .imageDownloader(new CustomImageDownloader(getApplicationContext()))
                .build();

        ImageLoader.getInstance().init(config);

        // Marks the device as low-end if either the maximum heap or the core count is below its
        // Config minimum.
        if (Runtime.getRuntime().maxMemory() < Config.MIN_MEMORY || Runtime.getRuntime().availableProcessors() < Config.MIN_CPU)
            Config.SHITTY_DEVICE = true;

        // Tablets keep the default quality unless the largest GL texture is 2048 or less. Phones
        // need both dimensions within a limit. For example, 480x480 gives "sd", 600x640 gives
        // "md", and 480x800 gives "" because 800 exceeds both 480 and 720.
        if (Device.isTablet()) {
            if (Device.getMaxTextureSize() <= 2048) {
                Config.IMAGE_QUALITY = "md";
            }
        } else {
            if (Device.getScreenSize().x <= 480 && Device.getScreenSize().y <= 480)
                Config.IMAGE_QUALITY = "sd";
            else if (Device.getScreenSize().x < 720 && Device.getScreenSize().y < 720)
                Config.IMAGE_QUALITY = "md";
            else
                Config.IMAGE_QUALITY = "";
        }

        if (SimpleStorage.isExternalStorageWritable()) {
            Config.EXTERNAL_STORAGE_WRITABLE = true;
        }

        Log.d("APP", "IMAGE_QUALITY : " + Config.IMAGE_QUALITY);

        MobileAppTracker.init(getApplicationContext(), Config.MOBILE_APP_TRACKING_ADVERTISER_ID, Config.MOBILE_APP_TRACKING_CONVERSION_KEY);

        // Stays an empty string if the package lookup fails, and that empty value is then passed
        // to Settings.setAppVersion.
        String appVersion = "";
        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Settings.setAppVersion(appVersion);

        // Publishing the instance last means getInstance callers see it only after the queue and
        // the rest of the setup exist.
        sInstance = this;

    }

    public static synchronized App getInstance() {
        return sInstance;
    }

    public static PopupWindow getCurrentPopupWindow() {
        return currentPopupWindow;
    }

    public static void setCurrentPopupWindow(PopupWindow currentPopupWindow) {
        App.currentPopupWindow = currentPopupWindow;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        App.context = context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        App.currentActivity = currentActivity;
    }

    public static User getCurrentUser() {
        return user;
    }

    public static void setUser(User user) {
        App.user = user;
    }

    public static FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public static void setFragmentManager(FragmentManager fragmentManager) {
        App.fragmentManager = fragmentManager;
    }

    public static DrawerAdapter getDrawerAdapterTop() {
        return drawerAdapterTop;
    }

    public static void setDrawerAdapterTop(DrawerAdapter drawerAdapterTop) {
        App.drawerAdapterTop = drawerAdapterTop;
    }

    public static DrawerAdapter getDrawerAdapterBottom() {
        return drawerAdapterBottom;
    }

    public static void setDrawerAdapterBottom(DrawerAdapter drawerAdapterBottom) {
        App.drawerAdapterBottom = drawerAdapterBottom;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Creates a plain Volley queue without the cookie header stack.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public static long getUptime() {
        // Milliseconds since onCreate started. uptimeMillis stops during deep sleep, so sleep time
        // is not counted.
        return SystemClock.uptimeMillis() - start;
    }

}
