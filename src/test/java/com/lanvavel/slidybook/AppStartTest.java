/*
 * Checks process start-up. MountedStorageApp sets the storage state before App.onCreate, and the
 * test reads the flags and image loader that onCreate sets up. The splash tests advance
 * Robolectric's main-looper clock in half-second steps to pin the one-second delay. They also
 * check that leaving or recreating the splash starts MainActivity at most once. A local HttpServer
 * echoes the Cookie header, to check that APIRequest's cookies reach both Volley requests and
 * image loads.
 */
package com.lanvavel.slidybook;

import android.content.Intent;
import android.os.Environment;

import com.android.volley.toolbox.StringRequest;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.SplashActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.api.APIRequest;
import com.lanvavel.slidybook.tools.global.App;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher shows the splash for a second, then the main screen reaches Home; the
 * process set up the Volley queue, the image loader and the device flags.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The app on a device whose external storage is mounted (the state App.onCreate reads). */
    public static class MountedStorageApp extends App {
        @Override
        public void onCreate() {
            // Reset to false first, so the assertion in the test can pass only if App.onCreate
            // sets the flag from the mounted state.
            Config.EXTERNAL_STORAGE_WRITABLE = false;
            // Must come before super.onCreate, which reads the storage state.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            super.onCreate();
        }
    }

    @Test
    @org.robolectric.annotation.Config(application = MountedStorageApp.class)
    public void launcherShowsTheSplashThenHome() throws Exception {
        assertTrue(Config.EXTERNAL_STORAGE_WRITABLE);
        assertTrue(ImageLoader.getInstance().isInited());

        TestSupport.startServer();
        // With no user, MainActivity starts as a guest, as checked with the "Guest" type further
        // down.
        App.setUser(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(TestSupport.texts(splash.getWindow().getDecorView()).contains(App.getContext().getString(R.string.app_name)));
        // At 500 ms nothing has started; at 1000 ms MainActivity is started and the splash
        // finishes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the intent the splash fired, so any extras it set are used.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.screen(main) instanceof HomeFragment;
            }
        });
        assertEquals("Guest", App.getCurrentUser().getUserTypeId());
        assertFalse(main.isFinishing());
    }

    /** Two session cookies of APIRequest's client go with a Volley request and an image load as one Cookie header. */
    @Test
    public void theSessionCookiesGoWithVolleyRequestsAndImageLoads() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            received.add(ex.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 sends the 200 status with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        echo.start();
        CookieStore store = APIRequest.getHttpClient().getCookieStore();
        store.addCookie(new BasicClientCookie("a", "1"));
        store.addCookie(new BasicClientCookie("b", "2"));
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
            App.getInstance().getRequestQueue().add(new StringRequest(url + "api", response -> { }, error -> { }));
            TestSupport.waitFor(() -> received.size() == 1);
            // Both cookies arrive in one header, in the order they were added, joined by "; ".
            assertEquals("a=1; b=2", received.get(0));
            // loadImageSync returns only after the request completes, so the second header is
            // already recorded without a wait.
            ImageLoader.getInstance().loadImageSync(url + "cover.png");
            assertEquals("a=1; b=2", received.get(1));
        } finally {
            // In finally, so later tests do not send these cookies even if an assertion fails.
            store.clear();
            echo.stop(0);
        }
    }

    @Test
    public void splashLeftOrRotatedOpensTheMainScreenOnceAtMost() throws Exception {
        // Back during the second: nothing opens afterwards
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Back is pressed halfway through the delay and the splash is destroyed. A full second of
        // idling then shows no start is left pending.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // Rotated during the second: the main screen opens once, a second after the new splash
        ActivityController<SplashActivity> rotated = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Recreated halfway through the delay. One second later exactly one start is queued:
        // getNextStartedActivity removes the intent it returns, so a second call gives null.
        rotated.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(rotated.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());
    }
}
