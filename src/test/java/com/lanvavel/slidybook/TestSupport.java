package com.lanvavel.slidybook;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.SplashActivity;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.loader.Loader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: starts (and restarts) the book server stand-in once per JVM, runs the main looper while
 * Volley answers, launches the app from its launcher activity as the system would, finds views, the
 * popup on screen and the activity started next, records the app's requests, and calls the stand-in.
 */
public final class TestSupport {

    private static Process server;

    private TestSupport() {
    }

    /** Starts stubs/server/start.sh unless a server already listens on port 80. */
    public static synchronized void startServer() throws Exception {
        if (server != null || listening()) return;
        server = new ProcessBuilder("bash", "stubs/server/start.sh").directory(new File("."))
                .redirectErrorStream(true).start();
        final Process p = server;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                p.destroy();
            }
        }));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.contains("stub server ready")) break;
        }
        if (line == null) fail("the server stand-in did not start");
        final BufferedReader rest = out;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (rest.readLine() != null) ;
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /** Stops the server stand-in that this JVM started, and starts a new one (holding no archive). */
    public static synchronized void restartServer() throws Exception {
        assertNotNull("the server stand-in was not started by the tests", server);
        server.destroy();
        server.waitFor();
        server = null;
        startServer();
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, failing after 60 s (the first call of a run is slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    /** Starts SplashActivity, lets its second pass, then starts the activity it asks for. */
    public static MainActivity launch() throws Exception {
        startServer();
        App.setUser(null);
        // A new process starts with no loader counted (an earlier test may have left one open).
        for (String name : new String[]{"loaderInstance", "loaderCount"}) {
            Field field = Loader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("loaderCount") ? (Object) 0 : null);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The screen shown in the main activity's content area. */
    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The text of a TextView under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible views of a type under root, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView t : all(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    /** The popup window on screen, if any. */
    public static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** A view of the popup window on screen; null without one. */
    public static View popup(int id) {
        return popup() == null ? null : popup().getContentView().findViewById(id);
    }

    /** Waits until the activity has started another one, and takes the intent it started it with. */
    public static Intent nextStarted(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** From now on, adds to urls the URL of each request of the app's Volley queue once finished, less Config.API_URL. */
    public static void recordRequests(final List<String> urls) {
        App.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                urls.add(request.getUrl().replace(Config.API_URL, ""));
            }
        });
    }

    /** A v3 call to the server stand-in as the app's current user (anonymous without one); returns the body. */
    public static String server(String method, String path, String form) throws Exception {
        User keys = App.getCurrentUser();
        HttpURLConnection c = (HttpURLConnection) new URL(Config.API_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Public-Key", keys == null ? User.ANONYMOUS_PUBLIC_KEY : keys.getPublicKey());
        c.setRequestProperty("X-Private-Key", keys == null ? User.ANONYMOUS_PRIVATE_KEY : keys.getPrivateKey());
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
        in.close();
        return text.toString("UTF-8");
    }
}
