/*
 * Sizes, pads and spaces views in proportion to the screen by turning percentages into pixel
 * amounts through Device and writing them into the view's layout parameters or padding. The resize
 * overloads compute a width and height and funnel into _resizeComponant, which deals with the
 * parameter type, while padding and margins pick width- or height-based amounts by orientation.
 */
package com.lanvavel.slidybook.tools.helper;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvavel.slidybook.tools.global.Device;

public class ResizerHelper {

    /**
     * Only LinearLayout and RelativeLayout parameters are changed; with any other parameter type
     * the size stays as it was and only a new layout pass is requested.
     */
    public static void _resizeComponant(View componant, int width, int height) {
        if(componant.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            // A fresh LinearLayout.LayoutParams replaces the old one, so margins, weight and
            // gravity set earlier return to their defaults, whereas the RelativeLayout branch
            // edits the existing object and keeps its rules and margins.
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(width, height);
            componant.setLayoutParams(newParams);
        }
        else if(componant.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) componant.getLayoutParams();
            newParams.width = width;
            newParams.height = height;
            componant.setLayoutParams(newParams);
        }
        componant.requestLayout();
    }

    public static void resizeComponant(View componant, int percentage) {
        int width = Device.getWidthOfScreenPercentage(percentage);
        // The current height, which may be MATCH_PARENT or WRAP_CONTENT, is carried over
        // unchanged.
        int height = componant.getLayoutParams().height;
        _resizeComponant(componant, width, height);
    }

    public static void resizeComponant(View componant, int percentageWidth, float ratioHeight) {
        int width = Device.getWidthOfScreenPercentage(percentageWidth);
        // Height follows width by the ratio and is truncated: a width of 541 with ratioHeight 0.5f
        // gives 270.5, stored as 270.
        int height = (int)(width * ratioHeight);
        _resizeComponant(componant, width, height);
    }

    public static void applyPadding(View componant, int percentage) {
        int padding;
        // In portrait the padding is a share of the screen width, in landscape a share of the
        // height, and the same value goes on all four sides.
        if (Device.isOrientationPortrait())
            padding = Device.getWidthOfScreenPercentage(percentage);
        else
            padding = Device.getHeightOfScreenPercentage(percentage);
        componant.setPadding(padding, padding, padding, padding);
    }

    public static void applyPadding(View componant, int percentageLeft, int percentageTop, int percentageRight, int percentageBottom) {
        int left;
        int top;
        int right;
        int bottom;
        if (Device.isOrientationPortrait()) {
            left = Device.getWidthOfScreenPercentage(percentageLeft);
            top = Device.getWidthOfScreenPercentage(percentageTop);
            right = Device.getWidthOfScreenPercentage(percentageRight);
            bottom = Device.getWidthOfScreenPercentage(percentageBottom);
        } else {
            left = Device.getHeightOfScreenPercentage(percentageLeft);
            top = Device.getHeightOfScreenPercentage(percentageTop);
            right = Device.getHeightOfScreenPercentage(percentageRight);
            bottom = Device.getHeightOfScreenPercentage(percentageBottom);
        }
        componant.setPadding(left, top, right, bottom);
    }

    public static void applyMargin(View componant, int percentageLeft, int percentageTop, int percentageRight, int percentageBottom) {
        int left;
        int top;
        int right;
        int bottom;
        // Every side, vertical ones included, uses the same dimension for the current orientation,
        // so top and bottom margins in portrait are fractions of the width.
        if (Device.isOrientationPortrait()) {
            left = Device.getWidthOfScreenPercentage(percentageLeft);
            top = Device.getWidthOfScreenPercentage(percentageTop);
            right = Device.getWidthOfScreenPercentage(percentageRight);
            bottom = Device.getWidthOfScreenPercentage(percentageBottom);
        } else {
            left = Device.getHeightOfScreenPercentage(percentageLeft);
            top = Device.getHeightOfScreenPercentage(percentageTop);
            right = Device.getHeightOfScreenPercentage(percentageRight);
            bottom = Device.getHeightOfScreenPercentage(percentageBottom);
        }
        // Margins are set only for LinearLayout, RelativeLayout and FrameLayout parameters; a view
        // with any other parameter type keeps its margins.
        if (componant.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) componant.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            componant.setLayoutParams(params);
        } else if (componant.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) componant.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            componant.setLayoutParams(params);
        } else if(componant.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) componant.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            componant.setLayoutParams(params);
        }
    }

}
