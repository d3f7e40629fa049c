/*
 * Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: its only work here is to make the
 * app's Session.StatusCallback follow the active session. It does so from onCreate (the app creates
 * the helper after its activity resumed) and from onResume, until onPause or onDestroy.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        track();
    }

    public void onResume() {
        track();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session.trackingHelpers.remove(this);
    }

    public void onDestroy() {
        Session.trackingHelpers.remove(this);
    }

    /**
     * The stand-in's share ends when FacebookDialog.present() hands it to the system, so there is
     * nothing to track.
     */
    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }

    private void track() {
        if (callback != null && !Session.trackingHelpers.contains(this)) {
            Session.trackingHelpers.add(this);
        }
    }
}
