package com.lanvavel.slidybook.tools;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;

/**
 * Shows a full-screen, invisible window over the current activity so that the views beneath cannot
 * be touched.
 */
public class OverlayHelper {
    /**
     * <p>
     *     Utile pour s'assurer que la vue sous-jacente ne sera pas cliquable,
     *     elle empêche l'utilisation d'un menu par exemple
     * </p>
     * @return La vue d'overlay pour enlever l'écran de transition plus tard
     */
    public static View displayOverlayView() {
        // Begin pop-up
        final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.gravity = Gravity.BOTTOM;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Because the window fills the screen, every touch lands on it. FLAG_NOT_FOCUSABLE leaves
        // key focus with the activity beneath.
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        wlp.format = PixelFormat.RGBA_8888;

        // Adding through the current activity's WindowManager ties the overlay to that activity's
        // window. Keep the returned view so it can be removed.
        WindowManager wm = (WindowManager) App.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);

        View view = new View(App.getContext());

        // The transparent pixel keeps the overlay invisible while it still catches touches.
        view.setBackgroundResource(R.drawable.global_transparent_pixel);

        Log.d("POPUP", "BACKGROUND");

        wm.addView(view, wlp);

        return view;
        // end
    }

    /**
     * <p>
     *     Utile pour s'assurer que la vue sous-jacente ne sera pas cliquable,
     *     elle empêche l'utilisation d'un menu par exemple
     * </p>
     * @return La vue d'overlay pour enlever l'écran de transition plus tard
     */
    public static View displayOverlayView(Context context) {
        // Begin pop-up
        final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.gravity = Gravity.BOTTOM;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        wlp.format = PixelFormat.RGBA_8888;

        WindowManager wm = (WindowManager) App.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);

        // This differs from the no-argument version only in which context builds the view.
        View view = new View(context);

        view.setBackgroundResource(R.drawable.global_transparent_pixel);

        Log.d("POPUP", "BACKGROUND");

        wm.addView(view, wlp);

        return view;
        // end
    }

    /**
     * Retire la vue d'overlay
     * @param view La vue d'overlay à retirer de la fenêtre
     */
    public static void removeOverlayView(View view) {
        // The view must have come from displayOverlayView, and the activity that displayed it must
        // still be current.
        WindowManager wm = (WindowManager) App.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(view);
    }
}
