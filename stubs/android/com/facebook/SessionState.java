/*
 * Stand-in for the Facebook Android SDK 3.x SessionState: only the states the stand-in Session goes
 * through and the one the app compares with.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
