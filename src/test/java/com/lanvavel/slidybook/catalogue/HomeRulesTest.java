package com.lanvavel.slidybook.catalogue;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.fragment.HomeFragment;
import com.lanvavel.slidybook.fragment.template.CollectionFragment;
import com.lanvavel.slidybook.fragment.template.CollectionsFragment;
import com.lanvavel.slidybook.fragment.template.TopFragment;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lanvavel.slidybook.catalogue.Ui.screen;
import static com.lanvavel.slidybook.catalogue.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the catalogue screens: the guest's daily account popup, the row and grid limits. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    private MainActivity main;

    /** Opens Home from the drawer; true when it offers the account popup. */
    private boolean homeOffersAnAccount() throws Exception {
        final Fragment before = screen(main);
        Ui.drawer(main, DrawerDatas.Menu.HOME);
        waitFor(() -> screen(main) != before && screen(main) instanceof HomeFragment && screen(main).getView().isAttachedToWindow());
        ShadowLooper.idleMainLooper();
        PopupWindow popup = App.getCurrentPopupWindow();
        if (popup == null || !popup.isShowing()) return false;
        assertTrue(popup.getContentView().findViewById(R.id.createAccountPopupCreateButton) != null);
        popup.getContentView().findViewById(R.id.createAccountPopupLaterButton).performClick();
        assertFalse(popup.isShowing());
        return true;
    }

    private static String day(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    @Test
    public void guestIsOfferedAnAccountAtMostOnceADayAfterFifteenMinutes() throws Exception {
        main = TestSupport.launch();
        waitFor(() -> screen(main) instanceof HomeFragment && screen(main).getView().isAttachedToWindow());
        assertEquals("Guest", App.getUser_2().getUserTypeId());

        // Not within the first 15 minutes of the app, and nothing is recorded
        ShadowSystemClock.advanceBy(14, TimeUnit.MINUTES);
        assertFalse(homeOffersAnAccount());
        assertNull(DataManager.getString("last_account_popup"));

        // After 15 minutes: offered, and today is recorded
        ShadowSystemClock.advanceBy(2, TimeUnit.MINUTES);
        assertTrue(homeOffersAnAccount());
        assertEquals(day(Calendar.DAY_OF_YEAR, 0), DataManager.getString("last_account_popup"));

        // Not twice the same day
        assertFalse(homeOffersAnAccount());

        // Again on another day: the day before, or the same day of another year
        DataManager.addString("last_account_popup", day(Calendar.DAY_OF_YEAR, -1));
        assertTrue(homeOffersAnAccount());
        DataManager.addString("last_account_popup", day(Calendar.YEAR, -1));
        assertTrue(homeOffersAnAccount());
        assertEquals(day(Calendar.DAY_OF_YEAR, 0), DataManager.getString("last_account_popup"));

        // A record that cannot be read offers nothing and stays as it is
        DataManager.addString("last_account_popup", "hier");
        assertFalse(homeOffersAnAccount());
        assertEquals("hier", DataManager.getString("last_account_popup"));
    }

    @Test
    public void rowsAskForTenBooksAndGridsForTwenty() throws Exception {
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        App.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                asked.add(request.getUrl().replace("https://www.app.example/apiv3/", ""));
            }
        });
        main = TestSupport.launch();
        waitFor(() -> asked.contains("book/news?limit=10") && asked.contains("book/sells?limit=10")
                && asked.contains("book/top?limit=10") && asked.contains("collection/all"));

        Ui.drawer(main, DrawerDatas.Menu.NEWS);
        waitFor(() -> screen(main) instanceof TopFragment && asked.contains("book/news?limit=20"));

        Ui.drawer(main, DrawerDatas.Menu.COLLECTIONS);
        waitFor(() -> screen(main) instanceof CollectionsFragment
                && ((GridView) screen(main).getView().findViewById(R.id.gridViewBooks)).getChildCount() == 2);
        ((GridView) screen(main).getView().findViewById(R.id.gridViewBooks)).getChildAt(1)
                .findViewById(R.id.mainLayoutCollectionItem).performClick();
        // The collection page: its grid asks for 20 books, its news row has no limit
        waitFor(() -> screen(main) instanceof CollectionFragment
                && asked.contains("collection/2/books?limit=20") && asked.contains("collection/2/news"));
        for (String url : asked) {
            if (url.startsWith("book/news") || url.startsWith("book/top") || url.startsWith("book/sells")) {
                assertTrue(url, url.endsWith("?limit=10") || url.endsWith("?limit=20"));
            }
        }
    }
}
