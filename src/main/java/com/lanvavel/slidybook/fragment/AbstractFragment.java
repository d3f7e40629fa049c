package com.lanvavel.slidybook.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.lanvavel.slidybook.activity.MainActivity;
import com.lanvavel.slidybook.tools.TrackingManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of the fragments shown in MainActivity. It reports the screen name to analytics each time
 * the fragment is resumed.
 */
public abstract class AbstractFragment extends Fragment {

    /**
     * Activité principale. Each subclass assigns it itself, from App.getCurrentActivity(), before
     * using it.
     */
    protected MainActivity parent;

    @Override
    public void onResume() {
        super.onResume();

        Tracker tracker = TrackingManager.getTracker(getActivity());
        tracker.setScreenName(getScreenName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The support library's Fragment has no getContext(). This returns the activity the fragment
     * is attached to, or null when it is not attached.
     */
    public Context getContext() {
        return getActivity();
    }

    /**
     * Nom de l'écran envoyé aux statistiques.
     * 
     * @return Le nom de l'écran
     */
    protected abstract String getScreenName();
}
