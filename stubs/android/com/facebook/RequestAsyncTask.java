/*
 * Stand-in for the Facebook Android SDK 3.x RequestAsyncTask: runs the stand-in requests, whose
 * callbacks come on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    request.complete();
                }
            }
        });
        return this;
    }
}
