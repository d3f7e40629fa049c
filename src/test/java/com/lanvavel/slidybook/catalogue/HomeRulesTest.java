package com.lanvavel.slidybook.catalogue;

import android.support.v4.app.Fragment;
import android.widget.PopupWindow;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.Screens;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.global.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static com.lanvavel.slidybook.TestSupport.screen;
import static com.lanvavel.slidybook.TestSupport.waitFor;
import static com.lanvavel.slidybook.catalogue.Ui.*;
import static org.junit.Assert.*;

/** The rule of Home's account popup for guests: after 15 minutes of the app, at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    private MainActivity main;

    /** Opens Home from the drawer; true when it offers an account (the popup is then closed). */
    private boolean homeOffersAnAccount() throws Exception {
        final Fragment before = screen(main);
        drawer(main, DrawerDatas.Menu.HOME);
        waitFor(() -> screen(main) != before && screen(main) instanceof HomeFragment && screen(main).getView().isAttachedToWindow());
        ShadowLooper.idleMainLooper();
        PopupWindow popup = App.getCurrentPopupWindow();
        if (popup == null || !popup.isShowing()) return false;
        popup.getContentView().findViewById(R.id.createAccountPopupLaterButton).performClick();
        return !popup.isShowing();
    }

    private static String day(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    @Test
    public void guestIsOfferedAnAccountAtMostOnceADayAfterFifteenMinutes() throws Exception {
        main = Screens.home();
        assertTrue(App.getCurrentUser().isGuest());
        // Not within the app's first 15 minutes, and nothing is recorded
        ShadowSystemClock.advanceBy(14, TimeUnit.MINUTES);
        assertFalse(homeOffersAnAccount());
        assertNull(DataManager.getString("last_account_popup"));
        // After 15 minutes (ShellJobsTest.guestPopupOnHomeAfterFifteenMinutesAtMostOnceADay: offered, today recorded, not twice the same day),
        // offered again on another day: the day before, or the same day of another year
        ShadowSystemClock.advanceBy(2, TimeUnit.MINUTES);
        DataManager.addString("last_account_popup", day(Calendar.DAY_OF_YEAR, -1));
        assertTrue(homeOffersAnAccount());
        DataManager.addString("last_account_popup", day(Calendar.YEAR, -1));
        assertTrue(homeOffersAnAccount());
        // A record that cannot be read offers nothing and stays
        DataManager.addString("last_account_popup", "hier");
        assertFalse(homeOffersAnAccount());
        assertEquals("hier", DataManager.getString("last_account_popup"));
    }
}
