/*
 * Stand-in for the Facebook Android SDK 3.x Session: sign-in is not rebuilt here. A session opens
 * (state OPENED, access token "fb-" + id) only for the user named by the system properties
 * stub.facebook.id and stub.facebook.email; without them no session opens. State changes of the
 * active session reach the callbacks of the UiLifecycleHelpers, on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private static final String TAG = "Session";

    private static Session activeSession;

    /*
     * Helpers whose callback follows the active session (see UiLifecycleHelper)
     */
    static final List<UiLifecycleHelper> trackingHelpers = new ArrayList<>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private List<String> permissions = Collections.emptyList();

    /*
     * The stand-in user, answered by the "me" request
     */
    String userId;
    String userEmail;

    public Session(Context context) {
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * There is no token cache: gives back the active session while it is open, else null.
     */
    public static Session openActiveSessionFromCache(Context context) {
        if (activeSession != null && activeSession.isOpened()) {
            return activeSession;
        }
        return null;
    }

    /**
     * Stands for openForRead(OpenRequest), called by the stand-in LoginButton: opens at once for the
     * user of the system properties stub.facebook.id and stub.facebook.email, or stays as it is.
     */
    public void openForRead(List<String> readPermissions) {
        String id = System.getProperty("stub.facebook.id");
        String email = System.getProperty("stub.facebook.email");
        if (id == null || email == null) {
            Log.i(TAG, "stub.facebook.id / stub.facebook.email not set: no session opens");
            return;
        }
        userId = id;
        userEmail = email;
        accessToken = "fb-" + id;
        permissions = new ArrayList<>(readPermissions);
        setState(SessionState.OPENED);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return new ArrayList<>(permissions);
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    /**
     * No login dialog here: the permission is not granted and the state does not change.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        Log.i(TAG, "requestNewPublishPermissions: not rebuilt, nothing granted");
    }

    public void closeAndClearTokenInformation() {
        if (state.isClosed()) {
            return;
        }
        accessToken = null;
        permissions = Collections.emptyList();
        setState(SessionState.CLOSED);
    }

    /*
     * Sets the state and, for the active session, tells the tracking helpers' callbacks on the
     * main looper
     */
    private void setState(final SessionState newState) {
        state = newState;
        if (this != activeSession) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UiLifecycleHelper helper : new ArrayList<>(trackingHelpers)) {
                    helper.callback.call(Session.this, newState, null);
                }
            }
        });
    }
}
