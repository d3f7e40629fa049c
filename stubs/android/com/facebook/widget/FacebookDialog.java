/*
 * Stand-in for the Facebook Android SDK 3.x FacebookDialog: no Facebook app, no dialog of its own
 * and no network. The share builder keeps what it is given; present() hands the share to the system
 * as the Facebook app would receive it: an ACTION_SEND (text/plain) started from the builder's
 * activity, with the name as subject and the link as text.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;

public class FacebookDialog {

    private final ShareDialogBuilder builder;

    private FacebookDialog(ShareDialogBuilder builder) {
        this.builder = builder;
    }

    public PendingCall present() {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, builder.name)
                .putExtra(Intent.EXTRA_TEXT, builder.link);
        builder.activity.startActivity(share);
        return new PendingCall();
    }

    public static class PendingCall {
    }

    public static class ShareDialogBuilder {

        private final Activity activity;
        private String link;
        private String name;
        private String description;
        private String picture;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(this);
        }
    }
}
