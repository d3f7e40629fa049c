package com.lanvavel.slidybook.tools.api.v3;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.loader.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call to the v3 API, sent on App's Volley queue. The URL is Config.API_URL + end point. GET and
 * DELETE parameters go on the query string, POST and PUT parameters in a form body. Every call
 * carries the current user's key pair (the anonymous one when there is no user) in the headers
 * X-Public-Key and X-Private-Key.
 * <p>
 * The answer {"data": ...} is mapped by Gson onto the class given, and handed to the listener on
 * the main thread. An error answer {"error": {"code", "message"}}, or no answer at all, reaches
 * the APIErrorListener as an ApiError; without one it is logged.
 * <p>
 * Nothing is sent before send(), so parameters can be added after construction.
 */
public class APIJsonRequest<T> {

    /**
     * HTTP method of a call.
     */
    public enum Method {
        GET, POST, PUT, DELETE
    }

    private static final String TAG = "APIJsonRequest";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new Gson();

    private final Class<T> clazz;
    private final String endPoint;
    private final Method method;
    private final Response.Listener<T> listener;
    private final APIErrorListener errorListener;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String loadingMessage;
    private boolean loaderStarted = false;

    public APIJsonRequest(Class<T> clazz, String endPoint, Method method, Response.Listener<T> listener) {
        this(clazz, endPoint, method, listener, null);
    }

    public APIJsonRequest(Class<T> clazz, String endPoint, Method method, Response.Listener<T> listener, APIErrorListener errorListener) {
        this.clazz = clazz;
        this.endPoint = endPoint;
        this.method = method;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * A call whose answer is not read.
     */
    public APIJsonRequest(String endPoint, Method method) {
        this(null, endPoint, method, null, null);
    }

    public APIJsonRequest<T> addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * The Loader shows this message from send() until the answer or the error arrives.
     */
    public APIJsonRequest<T> setLoadingMessage(String message) {
        loadingMessage = message;
        return this;
    }

    public void send() {
        String url = Config.API_URL + endPoint;
        final boolean paramsInBody = (method == Method.POST || method == Method.PUT);
        if (!paramsInBody && !params.isEmpty()) {
            url += "?" + encodeParams();
        }

        // The keys are taken now, so the call is made as the user who sent it.
        User user = App.getCurrentUser();
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Public-Key", user != null ? user.getPublicKey() : User.ANONYMOUS_PUBLIC_KEY);
        headers.put("X-Private-Key", user != null ? user.getPrivateKey() : User.ANONYMOUS_PRIVATE_KEY);

        Request<T> request = new Request<T>(toVolleyMethod(method), url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                stopLoader();
                ApiError error = toApiError(volleyError);
                if (errorListener != null) {
                    errorListener.onError(error);
                } else {
                    Log.e(TAG, endPoint + " failed - " + error.getCode() + " : " + error.getMessage());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            // Volley writes these as an application/x-www-form-urlencoded UTF-8 body.
            @Override
            protected Map<String, String> getParams() {
                return paramsInBody ? params : null;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    JsonElement data = new JsonParser().parse(new String(response.data, UTF8)).getAsJsonObject().get("data");
                    return Response.success(parseData(data), null);
                } catch (RuntimeException e) {
                    // Not JSON, or not an object
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                stopLoader();
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        };
        // Answers depend on the caller's keys, so none is taken from Volley's cache.
        request.setShouldCache(false);

        // Like Loader itself, no dialog without a live activity.
        if (loadingMessage != null && Loader.getInstance().checkCurrentActivity()) {
            Loader.getInstance().start(loadingMessage, hashCode());
            loaderStarted = true;
        }

        App.getInstance().getRequestQueue().add(request);
    }

    private void stopLoader() {
        if (loaderStarted) {
            loaderStarted = false;
            Loader.getInstance().stop(hashCode());
        }
    }

    /**
     * No class or a null "data" give null. A String wanted where the data is an object or an
     * array gets its JSON text.
     */
    private T parseData(JsonElement data) {
        if (clazz == null || data == null || data.isJsonNull()) {
            return null;
        }
        if (clazz == String.class && !data.isJsonPrimitive()) {
            return clazz.cast(data.toString());
        }
        return GSON.fromJson(data, clazz);
    }

    /**
     * The server's error when the answer holds one, otherwise a network failure.
     */
    private static ApiError toApiError(VolleyError volleyError) {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                JsonElement error = new JsonParser().parse(new String(volleyError.networkResponse.data, UTF8)).getAsJsonObject().get("error");
                ApiError apiError = GSON.fromJson(error, ApiError.class);
                if (apiError != null && apiError.getCode() != null) {
                    return apiError;
                }
            } catch (RuntimeException e) {
                // Not an API error answer: handled as a network failure below
            }
        }
        return new ApiError(ApiError.NETWORK_ERROR_CODE, App.getContext().getString(R.string.title_connection_failed));
    }

    private String encodeParams() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new RuntimeException(e);
        }
        return query.toString();
    }

    private static int toVolleyMethod(Method method) {
        switch (method) {
            case POST:
                return Request.Method.POST;
            case PUT:
                return Request.Method.PUT;
            case DELETE:
                return Request.Method.DELETE;
            default:
                return Request.Method.GET;
        }
    }
}
