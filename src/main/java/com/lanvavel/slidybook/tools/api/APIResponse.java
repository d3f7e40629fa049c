/*
 * Parses one response body into a status code, a message and data, with an error flag that callers
 * check through isError(). In API mode the body must be a JSON object whose "status" object holds
 * "code" and optionally "message", with "data" as an object or an array. In FREE mode the whole
 * body becomes the data object, and only an empty body counts as an error.
 */
package com.lanvavel.slidybook.tools.api;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Réponse de l'API
 */
public class APIResponse {

    // API Response statuses
    public static int API_RESPONSE_OK = 200;
    public static int API_RESPONSE_USER_DISCONNECTED = 8;

    /**
     * Set when the body is empty or, in API mode, not the expected JSON.
     */
    private boolean jsonError = false;
    /**
     * Set in API mode when the status code is anything but 200.
     */
    private boolean apiError = false;
    private WeakReference<Activity> mCurrentActivity;
    private String response;
    private int statusCode;
    private String statusMessage;
    private String debug;
    private Object data;

    /**
     * Constructor.
     *
     * @param currentActivity
     */
    public APIResponse(String response, WeakReference<Activity> currentActivity, APIRequest.MODE mode, int requestNumber) {

        this.response = response;
        Log.d("AS-android", "APIResponse " + requestNumber + ": " + response);

        // An empty body, e.g. when readReceivedData() could read nothing, skips parsing and marks
        // a JSON error.
        if (!"".equals(response)) {

            if (mode == APIRequest.MODE.API) {

                this.mCurrentActivity = currentActivity;

                JSONObject json;
                try {
                    json = new JSONObject(response);
                    // Throws JSONException when status or its code is missing or not numeric, and
                    // the catch below then sets jsonError.
                    statusCode = json.getJSONObject("status").getInt("code");
                    if (!json.isNull("status") && !json.getJSONObject("status").isNull("message")) {

                        statusMessage = (json.getJSONObject("status")).getString("message");
                    }

                    // Example: {"status":{"code":8}} gives statusCode 8, apiError true and no
                    // data.
                    if (statusCode != API_RESPONSE_OK) {
                        Log.d("API_DEBUG", "statusCode : " + statusCode);

                        apiError = true;
                    }
                    Log.d("API_DEBUG", "statusCode : " + statusCode + " | " + "statusMessage : " + statusMessage);

                    if (!json.isNull("data")) {
                        // A "data" value that is neither an object nor an array leaves data null.
                        data = json.optJSONObject("data");
                        if (data == null) {
                            data = json.optJSONArray("data");
                        }
                    }

                } catch (JSONException e) {
                    jsonError = true;
                    e.printStackTrace();
                }
            } else {
                try {
                    data = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            jsonError = true;
        }
    }

    public boolean isError() {
        return jsonError || apiError;
    }

    /**
     * Never null: when no data was parsed, callers get a new empty JSONObject.
     */
    public Object getData() {
        return data != null ? data : new JSONObject();
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public WeakReference<Activity> getCurrentActivity() {
        return mCurrentActivity;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
