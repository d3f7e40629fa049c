/*
 * Stand-in for the Facebook Android SDK 3.x Request: no Graph API call is made. The "me" request
 * answers the stand-in user of an open session (id and "email" property from the system properties
 * stub.facebook.id / stub.facebook.email); any other request answers an error.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

    private final Session session;
    private final Callback callback;
    private GraphUserCallback graphUserCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, null);
        request.graphUserCallback = callback;
        return request;
    }

    /**
     * The callbacks are called on the main looper.
     */
    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        return new RequestAsyncTask(requests).execute();
    }

    /*
     * Answers the request to its callback
     */
    void complete() {
        if (graphUserCallback != null) {
            GraphUser user = null;
            if (session != null && session.isOpened()) {
                user = newGraphUser(session.userId, session.userEmail);
            }
            graphUserCallback.onCompleted(user, new Response(user != null ? null : new FacebookRequestError()));
        } else if (callback != null) {
            callback.onCompleted(new Response(new FacebookRequestError()));
        }
    }

    private static GraphUser newGraphUser(final String id, final String email) {
        return new GraphUser() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Object getProperty(String propertyName) {
                if ("id".equals(propertyName)) {
                    return id;
                }
                if ("email".equals(propertyName)) {
                    return email;
                }
                return null;
            }
        };
    }
}
