package com.lanvavel.slidybook.tools.helper;

import android.view.View;

import com.lanvavel.slidybook.layout.MyBookLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Ouvre et ferme les boutons optionnels des livres de "Mes livres". Rows registered here close
 * automatically when another row opens, so only one row is open at a time.
 */
public class CollapseHelper {

    private static List<MyBookLayout> autoCloseViews = new ArrayList<MyBookLayout>();

    /**
     * Closes every other registered row on screen first, then shows the view. Rows without a
     * window are skipped: a row that left the screen has had its views unbound, and one not added
     * yet is still closed.
     */
    public static void expand(View view) {
        for (MyBookLayout myBookLayout : autoCloseViews) {
            // A row finds the view under its own id only if the view is part of it.
            if (myBookLayout.getWindowToken() != null && myBookLayout.findViewById(view.getId()) != view) {
                myBookLayout.collapse();
            }
        }

        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }

    public static void registerViewForAutoClose(MyBookLayout myBookLayout) {
        autoCloseViews.add(myBookLayout);
    }

    /**
     * Forgets the registered rows, e.g. when the list is left.
     */
    public static void clear() {
        autoCloseViews.clear();
    }
}
