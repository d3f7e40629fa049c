package com.lanvavel.slidybook.catalogue;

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
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.global.App;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers of the catalogue tests (issue 7): find views, tap the drawer, ask the server stand-in. */
final class Ui {

    private Ui() {
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(final Check check) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return check.ok();
            }
        });
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Texts of the visible TextViews under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView t : all(root, TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    static TextView text(View root, String text) {
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    /** Taps a row of the drawer (top or bottom list) as the user does; the row acts when its animation ends. */
    static void drawer(MainActivity main, DrawerDatas.Menu item) throws Exception {
        for (int id : new int[] {R.id.leftMenuContent, R.id.leftMenuContentBottom}) {
            ListView list = (ListView) main.findViewById(id);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == item) {
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        throw new AssertionError("no drawer row " + item);
    }

    static PopupWindow popup() {
        PopupWindow p = Shadows.shadowOf(App.getInstance()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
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
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        in.close();
        JsonElement answer = new JsonParser().parse(body.toString("UTF-8"));
        if (c.getResponseCode() >= 400) throw new AssertionError(path + ": " + answer);
        return answer.getAsJsonObject().get("data");
    }
}
