package com.lanvavel.slidybook.catalogue;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.TestSupport;
import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaActivity;
import com.lanvavel.slidybook.layout.drawer.DrawerDatas;

import static org.junit.Assert.assertEquals;

/** Helpers of the catalogue tests: tap a drawer row, take the reader's intent, call the v3 API stand-in. */
final class Ui {

    private Ui() {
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

    /** The activity the app started last: the cinema reader, with its intent. */
    static Intent reader(MainActivity main) throws Exception {
        Intent intent = TestSupport.nextStarted(main);
        assertEquals(ReadBookCinemaActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A call to the v3 API stand-in as the app's current user; returns its "data". */
    static JsonElement api(String method, String path, String form) throws Exception {
        JsonObject answer = new JsonParser().parse(TestSupport.server(method, path, form)).getAsJsonObject();
        if (answer.has("error")) throw new AssertionError(path + ": " + answer);
        return answer.get("data");
    }
}
