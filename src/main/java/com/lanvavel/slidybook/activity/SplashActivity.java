/*
 * Shows the splash layout for one second, then hands over to MainActivity. The timing rides on a
 * delayed message posted to a handler owned by the activity: handleMessage starts the app when the
 * message arrives, and onDestroy withdraws it if it is still pending.
 */
package com.lanvavel.slidybook.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvavel.slidybook.R;

public class SplashActivity extends AbstractActivity {

	/**
	 * Message d'arrêt du splash.
	 */
	private static final int STOPSPLASH = 0;

	/**
	 * Durée d'affichage du splash (en ms)
	 */
	private static final long SPLASHTIME = 1000;

	/**
	 * Handler de message du splash
	 */
	@SuppressLint("HandlerLeak")
	private final transient Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Other message codes start nothing, and every message still reaches the base handler.
			case SplashActivity.STOPSPLASH:
				SplashActivity.this.startApplication();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash);

		final Message msg = new Message();
		msg.what = SplashActivity.STOPSPLASH;
		// With SPLASHTIME at 1000 ms, the launch runs about one second after onCreate.
		this.splashHandler.sendMessageDelayed(msg, SplashActivity.SPLASHTIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left (Back) or rebuilt (rotation) before the second ends: this splash opens nothing.
		this.splashHandler.removeMessages(SplashActivity.STOPSPLASH);
	}

	@Override
	protected String getScreenName() {
		return "Lancement";
	}

	public void startApplication() {
		final Intent intent = new Intent(SplashActivity.this,
				MainActivity.class);
		startActivity(intent);
		// Finishing takes the splash off the back stack, so Back from MainActivity does not return
		// here.
		finish();
	}

}
