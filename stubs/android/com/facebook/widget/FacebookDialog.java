/*
 * Stand-in for the Facebook Android SDK 3.x FacebookDialog: sharing is not rebuilt. Building a share
 * dialog throws FacebookException, as on a phone without the Facebook app, so no dialog exists.
 */
package com.facebook.widget;

import android.app.Activity;

import com.facebook.FacebookException;

public class FacebookDialog {

    private FacebookDialog() {
    }

    public PendingCall present() {
        return new PendingCall();
    }

    public static class PendingCall {
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            throw new FacebookException("Unable to create Intent; this likely means the Facebook app is not installed.");
        }
    }
}
