package com.lanvavel.slidybook.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanvavel.slidybook.tools.TrackingManager;
import com.lanvavel.slidybook.tools.global.App;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of the activities other than MainActivity. It registers itself as the current activity and
 * reports its screen name to analytics.
 */
public abstract class AbstractActivity extends FragmentActivity {

	/**
	 * Registers the activity as the current one right after the framework's onCreate, so a
	 * subclass can already use App.getCurrentActivity() in its own onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.setCurrentActivity(this);
	}

	/**
	 * Registers the activity again when it comes back to the foreground, then reports the screen.
	 * The name is read here, after the subclass's onCreate has set what it depends on.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		App.setCurrentActivity(this);

		Tracker tracker = TrackingManager.getTracker(this);
		tracker.setScreenName(getScreenName());
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Nom de l'écran envoyé aux statistiques.
	 * 
	 * @return Le nom de l'écran
	 */
	protected abstract String getScreenName();
}
