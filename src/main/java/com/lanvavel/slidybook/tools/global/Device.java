/*
 * Static helpers that read screen size, size class, orientation, GL texture limit and device name.
 * All lookups except the GL query and the device name go through App's static context, so they
 * work only after App.onCreate has set it. Screen measures are taken fresh on every call, so a
 * rotation is reflected right away.
 */
package com.lanvavel.slidybook.tools.global;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Fonctions permettant de calculer des informations sur l'appareil
 *
 */
public class Device {

    /**
     * Overwritten on every getScreenSize call and never read anywhere else.
     */
    private static Point screenSize = null;

    public static Point getScreenSize() {
        WindowManager windowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        screenSize = new Point(width, height);

        return screenSize;
    }

    public static int getWidthOfScreenPercentage(int percent) {
        // Example: a width of 1080 and percent 50 gives 1080/100*50 = 540. The result is truncated
        // toward zero.
        return (int) ((float) getScreenSize().x / 100 * percent);
    }

    public static int getHeightOfScreenPercentage(int percent) {
        return (int) ((float) getScreenSize().y / 100 * percent);
    }

    public static int getPercentageOfScreenWidth(int size) {
        // The inverse of getWidthOfScreenPercentage. For example, 100 px on a 1080 px wide screen
        // gives 9.26, which truncates to 9.
        return (int) (100 / (float) getScreenSize().x * size);
    }

    public static boolean isTablet() {
        // Only the xlarge size class counts as a tablet, so large-class screens are treated as
        // phones.
        return (App.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static int getMaxTextureSize() {
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    public static boolean isOrientationPortrait() {
        return App.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isOrientationLandscape() {
        return App.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // A null or empty input gives "", so the result is never null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
