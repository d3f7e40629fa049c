package com.lanvavel.slidybook;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.layout.OverlayLayout;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * What the account, shell and settings tests share: the app launched to Home, the current screen, drawer
 * taps, the last toast, and member accounts made on the server stand-in.
 */
public final class Screens {

    private Screens() {
    }

    /** Launches from the launcher and waits for Home with a session. */
    public static MainActivity home() throws Exception {
        final MainActivity main = TestSupport.launch();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.screen(main) instanceof HomeFragment && App.getCurrentUser() != null;
            }
        });
        return main;
    }

    /** Launches with these saved credentials, as a later start of the app after a login. */
    public static MainActivity homeAs(String mail, String password) throws Exception {
        TestSupport.startServer();
        DataManager.addString("email", mail);
        DataManager.addString("password", password);
        MainActivity main = home();
        TestSupport.waitFor(isUser(mail));
        return main;
    }

    public static void untilShown(final MainActivity main, final Class<?> fragment) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.isInstance(TestSupport.screen(main)) && TestSupport.screen(main).getView() != null;
            }
        });
    }

    static Callable<Boolean> isUser(final String mail) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return App.getCurrentUser() != null && mail.equals(App.getCurrentUser().getMail());
            }
        };
    }

    public static Callable<Boolean> toastIs(final String text) {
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
        TestSupport.waitFor(new Callable<Boolean>() {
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

    static OverlayLayout overlay(MainActivity main) {
        return (OverlayLayout) main.findViewById(R.id.overlay);
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static String unique(String name) {
        return name + System.nanoTime() + "@mail.example";
    }

    /** Makes a member account on the server stand-in, as another device would (no user yet: the launch makes one). */
    public static void member(String mail, String password) throws Exception {
        TestSupport.startServer();
        App.setUser(null);
        TestSupport.server("POST", "user/", "login=" + enc(mail.substring(0, mail.indexOf('@'))) + "&email=" + enc(mail)
                + "&password=" + enc(password));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
