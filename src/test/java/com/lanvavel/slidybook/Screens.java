package com.lanvavel.slidybook;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * What the account and shell tests share: the app launched to Home, the current screen, drawer
 * taps, the last toast, and calls to the server stand-in to set up or read what it holds.
 */
final class Screens {

    private Screens() {
    }

    /** Launches from the launcher and waits for Home with a session. */
    static MainActivity home() throws Exception {
        final MainActivity main = TestSupport.launch();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return content(main) instanceof HomeFragment && App.getUser_2() != null;
            }
        });
        return main;
    }

    /** Launches with these saved credentials, as a later start of the app after a login. */
    static MainActivity homeAs(String mail, String password) throws Exception {
        TestSupport.startServer();
        DataManager.addString("email", mail);
        DataManager.addString("password", password);
        MainActivity main = home();
        until(isUser(mail));
        return main;
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(condition);
    }

    static void untilShown(final MainActivity main, final Class<?> fragment) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.isInstance(content(main)) && content(main).getView() != null;
            }
        });
    }

    static Callable<Boolean> isUser(final String mail) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return App.getUser_2() != null && mail.equals(App.getUser_2().getMail());
            }
        };
    }

    static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    static String string(int id) {
        return App.getContext().getString(id);
    }

    /** Opens the drawer with the menu button and taps a row of one of its lists. */
    static void drawer(final MainActivity main, int list, int position) throws Exception {
        main.findViewById(R.id.leftMenuButton).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return drawerOpen(main);
            }
        });
        ListView rows = (ListView) main.findViewById(list);
        View row = rows.getChildAt(position);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
    }

    /** Whether the drawer has settled open; runs its scroll step as each drawn frame would. */
    static boolean drawerOpen(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.leftMenu);
        drawer.computeScroll();
        return drawer.isDrawerOpen(main.findViewById(R.id.leftMenuLayout));
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String unique(String name) {
        return name + System.nanoTime() + "@mail.example";
    }

    /** Makes a member account on the server stand-in, as another device would. */
    static void member(String mail, String password) throws Exception {
        TestSupport.startServer();
        call("POST", "user/", null, "login=" + enc(mail.substring(0, mail.indexOf('@'))) + "&email=" + enc(mail)
                + "&password=" + enc(password));
    }

    /** What the server holds at this path for the app's current user (its key pair). */
    static String server(String path) throws Exception {
        return call("GET", path, App.getUser_2(), null);
    }

    private static String call(String method, String path, User keys, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Config.API_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Public-Key", keys == null ? User.ANONYMOUS_PUBLIC_KEY : keys.getPublicKey());
        c.setRequestProperty("X-Private-Key", keys == null ? User.ANONYMOUS_PRIVATE_KEY : keys.getPrivateKey());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
        in.close();
        return text.toString("UTF-8");
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
