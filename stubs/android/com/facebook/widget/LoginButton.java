/*
 * Stand-in for the Facebook Android SDK 3.x LoginButton: a Button for layouts. A tap opens the
 * active Session (a new one if there is none or it is closed) through the stand-in sign-in of
 * Session.openForRead, which opens only when the system properties stub.facebook.id and
 * stub.facebook.email are set; then the listener given to setOnClickListener runs, as in the SDK.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = Collections.emptyList();

    /*
     * The app's listener, run after the login
     */
    private OnClickListener userOnClickListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
                if (userOnClickListener != null) {
                    userOnClickListener.onClick(v);
                }
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        userOnClickListener = l;
    }

    private void logIn() {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session(getContext());
            Session.setActiveSession(session);
        }
        if (!session.isOpened()) {
            session.openForRead(readPermissions);
        }
    }
}
