package com.lanvavel.slidybook;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.SearchFragment;
import com.lanvavel.slidybook.fragment.template.BookFragment;
import com.lanvavel.slidybook.fragment.template.CollectionsFragment;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.api.APIResponse;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import java.util.concurrent.Callable;

import static com.lanvavel.slidybook.Screens.drawer;
import static com.lanvavel.slidybook.Screens.home;
import static com.lanvavel.slidybook.Screens.overlay;
import static com.lanvavel.slidybook.Screens.untilShown;
import static com.lanvavel.slidybook.TestSupport.screen;
import static com.lanvavel.slidybook.TestSupport.texts;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Automatic session, drawer, search, back, the guest account popup.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @Test
    public void savedCredentialsLogInAgainAndTheDeviceIsRegistered() throws Exception {
        home();
        // Kept final so the Callable below can read it; the first launch has made and logged in a
        // guest account.
        final int guest = App.getCurrentUser().getId();
        String mail = DataManager.getString("email");
        // A later start: the process has no user, the preferences keep the guest's credentials
        App.setUser(null);
        // Launch again: with no user, the session can come only from the saved email and password.
        home();
        assertEquals(guest, App.getCurrentUser().getId());
        assertEquals(mail, App.getCurrentUser().getMail());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Called with the current user's keys; polled, since the device registration can
                // land after Home is shown.
                return TestSupport.server("GET", "user/" + guest + "/device", null).contains("\"token\":\"gcm-YOUR_GCM_SENDER_ID\"");
            }
        });
    }

    @Test
    public void drawerRowOpensItsScreenAndCloses() throws Exception {
        final MainActivity main = home();
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.leftMenu);
        ListView top = (ListView) main.findViewById(R.id.leftMenuContent);
        ListView bottom = (ListView) main.findViewById(R.id.leftMenuContentBottom);
        // The drawer's top list has six rows and the bottom list two, the first bottom row naming
        // the guest account.
        assertEquals(6, top.getCount());
        assertEquals(2, bottom.getCount());
        assertEquals("Mon compte (invité)", ((TextView) bottom.getChildAt(0).findViewById(R.id.menuTitle)).getText().toString());

        // Row 2 of the top list opens the collections screen; the wait below checks that the
        // drawer also closes.
        drawer(main, R.id.leftMenuContent, 2);
        untilShown(main, CollectionsFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // drawerOpen runs the drawer's scroll step on each poll, so the closing animation
                // moves forward between checks.
                return !Screens.drawerOpen(main);
            }
        });
    }

    @Test
    public void searchFromTheDrawerBoxShowsTheMatches() throws Exception {
        final MainActivity main = home();
        search(main, "signaux");
        untilTitle(main, "1 résultat(s)");
    }

    @Test
    public void searchWithoutMatchOrBlank() throws Exception {
        final MainActivity main = home();
        // A query of spaces only is expected to clear the box and not open search.
        EditText box = search(main, "   ");
        assertEquals("", box.getText().toString());
        // Runs any queued fragment change now, so a search screen that was asked for would show
        // before Home is asserted.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(main) instanceof HomeFragment);

        search(main, "zzzz");
        // A query with no match still opens the search screen, with a count of zero.
        untilTitle(main, "0 résultat(s)");
    }

    @Test
    public void backReturnsToThePreviousScreen() throws Exception {
        final MainActivity main = home();
        drawer(main, R.id.leftMenuContent, 2);
        untilShown(main, CollectionsFragment.class);
        main.findViewById(R.id.leftMenuButtonBack).performClick();
        untilShown(main, HomeFragment.class);
        // One entry is left (Home's), and the activity stays open.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void guestPopupOnHomeAfterFifteenMinutesAtMostOnceADay() throws Exception {
        // App keeps the popup window statically, so one left by an earlier test would break the
        // null check in popupAfterFifteenMinutes.
        App.setCurrentPopupWindow(null);
        final MainActivity main = home();
        final PopupWindow popup = popupAfterFifteenMinutes(main);
        assertTrue(overlay(main).isVisible());
        // The date of the last popup is stored as today in yyyy/MM/dd form; it is what limits the
        // popup to once a day.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), DataManager.getString("last_account_popup"));

        popup.getContentView().findViewById(R.id.createAccountPopupLaterButton).performClick();
        assertFalse(popup.isShowing());
        assertFalse(overlay(main).isVisible());

        // Home a third time: one entry from launch, one from popupAfterFifteenMinutes, one from
        // here, so the wait expects a count of 3.
        drawer(main, R.id.leftMenuContent, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().getBackStackEntryCount() == 3;
            }
        });
        untilShown(main, HomeFragment.class);
        // Lets any posted work run, so a popup shown again would be showing before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(popup, App.getCurrentPopupWindow());
        assertFalse(popup.isShowing());
    }

    @Test
    public void backClosesAnOpenPopupFirstAndLeavesAtTheLastEntry() throws Exception {
        App.setCurrentPopupWindow(null);
        final MainActivity main = home();
        PopupWindow popup = popupAfterFifteenMinutes(main);
        // The first Back only closes the popup and hides the overlay; the back stack keeps its 2
        // entries.
        main.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(overlay(main).isVisible());
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().getBackStackEntryCount() == 1;
            }
        });
        // The manager allows every permission but turns System.exit into a SecurityException, so
        // the test can see the exit status without the JVM stopping.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Back at the last entry is expected to call System.exit(0); the message carries the
            // status.
            main.onBackPressed();
            fail("Back at the last entry did not leave");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even when the assert fails, so later tests can exit
            // normally.
            System.setSecurityManager(system);
        }
        assertTrue(main.isFinishing());
    }

    /** Home again once the app has run for more than 15 minutes: the guest gets the popup. */
    private static PopupWindow popupAfterFifteenMinutes(final MainActivity main) throws Exception {
        // Runs pending work from launch first, so the null check sees any popup the launch itself
        // would show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(App.getCurrentPopupWindow());
        // Moves Robolectric's clock 16 minutes ahead, past the 15-minute limit, without waiting in
        // real time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        drawer(main, R.id.leftMenuContent, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return App.getCurrentPopupWindow() != null && App.getCurrentPopupWindow().isShowing();
            }
        });
        return App.getCurrentPopupWindow();
    }

    private static EditText search(MainActivity main, String word) {
        main.findViewById(R.id.leftMenuButton).performClick();
        EditText box = (EditText) main.findViewById(R.id.leftMenuSearch);
        box.setText(word);
        // Fires the keyboard's search action on the box, as pressing its search key would; the box
        // is returned so callers can check its text.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return box;
    }

    private static void untilTitle(final MainActivity main, final String title) throws Exception {
        untilShown(main, SearchFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matches the title among the visible texts of the search screen, e.g. "1
                // résultat(s)" for one match.
                return texts(screen(main).getView()).contains(title);
            }
        });
    }

    @Test
    public void autologinAfterTheUserIsDroppedAnswersOnceWithTheSavedSession() throws Exception {
        home();
        int guest = App.getCurrentUser().getId();
        // As the response handler does when the server says the user is disconnected
        App.setUser(null);
        // Slot 0 counts successes and slot 1 failures; an array because the anonymous listener
        // cannot change a local int.
        final int[] answers = new int[2];
        User.autologin(new User.OnLoginUser() {
            public void onSuccess() {
                answers[0]++;
            }

            public void onFail(APIResponse r) {
                answers[1]++;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answers[0] + answers[1] > 0;
            }
        });
        // Any further answer has landed within a second
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);
        // Autologin brings back the same guest from the saved credentials, not a new account.
        assertEquals(guest, App.getCurrentUser().getId());
    }

    @Test
    public void searchLeftBeforeTheMatchesArrive() throws Exception {
        final MainActivity main = home();
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // The listener adds each finished request's path, so the wait below knows the search
        // answer has been handled.
        TestSupport.recordRequests(asked);
        search(main, "signaux");
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(main) instanceof SearchFragment);
        main.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return asked.contains("book/search/signaux");
            }
        });
        // Handles the late search answer; the screen must stay on Home after Back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(main) instanceof HomeFragment);
    }

    @Test
    public void mainScreenCreatedAgainShowsHomeWithItsSession() throws Exception {
        home();
        // Created again while the process keeps its user (e.g. rotation), over a book page
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        untilShown(controller.get(), HomeFragment.class);
        // The news row's scrolling content; its first child opens a book page.
        final ViewGroup news = (ViewGroup) screen(controller.get()).getView().findViewById(R.id.subgroupNews).findViewById(R.id.subgroupScrollViewContent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return news.getChildCount() > 0;
            }
        });
        news.getChildAt(0).performClick();
        untilShown(controller.get(), BookFragment.class);
        // Recreated over the book page, the activity is expected to show Home again.
        controller.recreate();
        ready(controller.get());

        // The process restored without its user: Home is rebuilt before the saved login ends
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        TestSupport.recordRequests(asked);
        // Dropping the user before recreating acts like a restored process; the wait for
        // user/current shows the saved login has started.
        App.setUser(null);
        controller.recreate();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return asked.contains("user/current");
            }
        });
        ready(controller.get());
        // Once more: the book page rebuilt on the back stack without its view goes quietly, and
        // Back leads to it with its book
        controller.recreate();
        ready(controller.get());
        while (!(screen(controller.get()) instanceof BookFragment)) controller.get().onBackPressed();
        untilShown(controller.get(), BookFragment.class);
        // The top area of the main layout shows the book's title.
        assertTrue(texts(controller.get().findViewById(R.id.mainLinearLayout_top)).contains("Les Chroniques du Phare"));
    }

    /** Home on screen with a user, and the overlay that popups use. */
    private static void ready(MainActivity main) throws Exception {
        untilShown(main, HomeFragment.class);
        assertTrue(App.getCurrentUser() != null);
        // Shows and hides the overlay, so each recreated activity is checked to have a working
        // overlay for popups.
        main.displayOverlay();
        assertTrue(overlay(main).isVisible());
        main.hideOverlay();
    }
}
