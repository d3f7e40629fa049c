package com.lanvavel.slidybook.catalogue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.global.App;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the catalogue tests (issue 7): find views, tap the drawer, ask the server stand-in. */
final class Ui {

    private Ui() {
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The visible views of a type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView t : all(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row of the drawer as the user does; the row acts when its animation ends. */
    static void drawer(MainActivity main, DrawerDatas.Menu item) {
        for (int id : new int[] {R.id.leftMenuContent, R.id.leftMenuContentBottom}) {
            ListView list = (ListView) main.findViewById(id);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == item) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer row " + item);
    }

    /** The popup window on screen, if any. */
    static PopupWindow popup() {
        PopupWindow p = Shadows.shadowOf(App.getInstance()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    static View popup(int id) {
        return popup() == null ? null : popup().getContentView().findViewById(id);
    }

    /** The activity the app started last: the cinema reader, with its intent. */
    static Intent reader(MainActivity main) throws Exception {
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadBookCinemaActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A call to the v3 API stand-in as the app's current user; returns its "data". */
    static JsonElement api(String method, String path, String form) throws Exception {
        User user = App.getUser_2();
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.app.example/apiv3/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Public-Key", user != null ? user.getPublicKey() : User.ANONYMOUS_PUBLIC_KEY);
        c.setRequestProperty("X-Private-Key", user != null ? user.getPrivateKey() : User.ANONYMOUS_PRIVATE_KEY);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) body.write(b);
        if (c.getResponseCode() >= 400) throw new AssertionError(path + ": " + body.toString("UTF-8"));
        return new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject().get("data");
    }
}
