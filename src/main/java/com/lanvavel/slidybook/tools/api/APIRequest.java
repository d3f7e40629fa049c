/*
 * Builds one HTTP call, runs it on a new thread or inline, and reports the result to a Handler as
 * a Message tagged with the pool slot id it was given. Callers add parameters and options, then
 * execute() turns the endpoint into a GET or POST request. run() then either answers from
 * APICacheManager or sends the request through one shared HttpClient, reads the body and wraps it
 * in an APIResponse. The Message carries either a "received" body or an "error" name, plus the
 * connectId. The parsed APIResponse stays on the instance for getReceivedData(). execute() must
 * come before run() does any network work, because execute() creates httpRequest.
 */
package com.lanvavel.slidybook.tools.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.api.cache.APICacheManager;
import com.lanvavel.slidybook.tools.api.cache.APICachedResponse;
import com.lanvavel.slidybook.tools.global.GlobalDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

/**
 * Envois d'une requête à l'API
 */
public class APIRequest implements Runnable, APIRequestManager.APIManagable {

    /**
     * Shared counter that numbers each request in the log, both on a cache hit and on a network
     * call. The same number tags the matching APIResponse log line. Requests run on their own
     * threads, so it is only incremented while holding the class's lock.
     */
    public static int idRequest = 0;

    /**
     * One client shared by every request, created lazily by initHttpClient() so all request
     * threads reuse its connection manager.
     */
    private static DefaultHttpClient httpClient;

    /**
     * Only GET is handled on its own: execute() turns every other value, PUT, DELETE and PATCH
     * included, into a form-encoded POST.
     */
    public enum method {
        POST, GET, PUT, DELETE, PATCH
    }

    /**
     * API prefixes the endpoint with the fixed API base path and expects a status/data JSON
     * envelope; FREE uses the caller's domain and parses the whole body as one JSON object.
     */
    public enum MODE {
        API,
        FREE
    }

    /**
     * Random key that Loader uses to start and stop this request's loading indicator.
     */
    private int identifier = new Random().nextInt();

    private Handler handler;
    /**
     * Held weakly so a pending request does not keep the activity alive; it is passed on to
     * APIResponse.
     */
    private WeakReference<Activity> currentActivity;

    private String domain;
    private String endPoint;
    private List<NameValuePair> parameters;
    private String loadingTitle;
    private String loadingMessage;

    /**
     * Raw HttpClient result of the last network call, whose body stream readReceivedData()
     * consumes.
     */
    private HttpResponse receivedData;

    private boolean rewriteCookies = true;

    /**
     * Slot index in the manager's pool, echoed in every Message so processHandler can find this
     * request and its response handler.
     */
    private int connectId;

    /**
     * Set together with cacheModificationKey by storeInCache().
     */
    private boolean cacheEnabled = false;
    private String cacheModificationKey;

    /**
     * Created by execute(); run() skips the network when it is null.
     */
    private HttpRequestBase httpRequest;
    /**
     * When false, execute() calls run() on the caller's thread, so the network call blocks that
     * thread.
     */
    private boolean asynchronus = true;
    private method httpMethod = method.GET;
    private APIResponse response;
    private MODE mode;
    private APIResponseHandler responseHandler;

    /**
     * Background requests show no Loader; APIRequestManager copies this flag to the response
     * handler.
     */
    private boolean background = false;

    /**
     * API-mode request: execute() appends endPoint to the fixed API base path.
     */
    public APIRequest(String endPoint, Activity currentActivity) {

        // Logs every frame of the calling stack at verbose level, so the log shows where each API
        // request was created.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();

        for (StackTraceElement stackTraceElement : stackTraces) {
            Log.v("APIRequest Stack", stackTraceElement.toString());
        }
        // Builds the shared client on first use; later calls leave it unchanged.
        initHttpClient();

        mode = MODE.API;

        this.endPoint = endPoint;
        this.currentActivity = new WeakReference<Activity>(currentActivity);
        parameters = new ArrayList<NameValuePair>();
    }

    /**
     * FREE-mode request: execute() joins domain and endPoint with no separator, so any slash must
     * be part of one of them.
     */
    public APIRequest(String domain, String endPoint, Activity currentActivity) {

        initHttpClient();

        mode = MODE.FREE;

        this.endPoint = endPoint;
        this.domain = domain;
        this.currentActivity = new WeakReference<Activity>(currentActivity);
        parameters = new ArrayList<NameValuePair>();
    }

    /**
     * Parameters keep insertion order and duplicate keys are all sent; execute() encodes them as a
     * query string for GET or as a form body otherwise.
     */
    public void addParameter(String key, String value) {
        parameters.add(new BasicNameValuePair(key, value));
    }

    /**
     * Stored as decimal text, e.g. 42 becomes "42".
     */
    public void addParameter(String key, int value) {
        parameters.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    /**
     * Sent as "true" or "false".
     */
    public void addParameter(String key, boolean value) {
        parameters.add(new BasicNameValuePair(key, String.valueOf(value)));
    }

    /**
     * Serves a cached body when possible, otherwise makes the network call. A success posts a
     * "received" body, and a ClientProtocolException or IOException posts an "error" name; both
     * carry connectId.
     */
    @Override
    public void run() {

        // Set only when a cached answer was actually sent to a handler; with no handler the cached
        // response is built but the network call still follows.
        boolean isRunningFromCache = false;

        if (isCacheEnabled()) {

            // The cache is looked up by endpoint only, so parameters take no part in the lookup;
            // the modification key decides whether the entry still applies.
            APICachedResponse cachedEntity = APICacheManager.getAPIResponse(getEndPoint());

            // A mismatched key, e.g. cached "v1" against requested "v2", falls through to the
            // network, and the new body is then stored under the same endpoint.
            if (cachedEntity != null && getCacheModificationKey().equals(cachedEntity.getCacheModificationKey())) {
                int id;
                synchronized (APIRequest.class) {
                    id = ++APIRequest.idRequest;
                }
                // The response is built before the Message is sent, so the handler thread can read
                // it through getReceivedData().
                response = new APIResponse(cachedEntity.getData(), currentActivity, mode, id);
                if (handler != null) {

                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("received", cachedEntity.getData());
                    bundle.putInt("connectId", connectId);
                    message.setData(bundle);

                    handler.sendMessage(message);
                    isRunningFromCache = true;

                }
            }

        }

        // Reached on a cache miss, with caching off, or on a cache hit with no handler.
        if (!isRunningFromCache && httpRequest != null) {

            if (httpClient != null) {

                boolean needError = true;
                try {

                    int id;
                    synchronized (APIRequest.class) {
                        id = ++APIRequest.idRequest;
                    }

                    if (Config.DEV_MODE) {
                        Log.d("APIRequest", "APIRequest " + id + ": " + httpRequest.getURI() + " : " + this.toString());
                    }

                    // Blocking call. HttpClient throws ClientProtocolException for protocol errors
                    // and IOException for connection or timeout failures, and each is caught
                    // below.
                    receivedData = httpClient.execute(httpRequest);

                    if (Config.DEV_MODE) {
                        Header cookies[] = receivedData.getHeaders("Set-Cookie");
                        String displayCookies = "";
                        for (Header cookie : cookies) {
                            // Only the header name is logged, cookie values may hold session tokens
                            displayCookies += cookie.getName() + " - ";
                        }
                        Log.e("COOKIES", "APIRequest [" + id + "] COOKIE => " + displayCookies);
                    }

                    // The whole body as one string with line breaks removed.
                    String receivedDataStr = readReceivedData();

                    // The body is cached whatever status code it carries, under the endpoint and
                    // the current modification key.
                    if (isCacheEnabled()) {
                        APICacheManager.storeAPIResponse(getEndPoint(), getCacheModificationKey(), receivedDataStr);
                    }

                    // Same order as the cache path: the response is built first, then the Message
                    // is sent.
                    response = new APIResponse(receivedDataStr, currentActivity, mode, id);
                    if (handler != null) {

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("received", receivedDataStr);
                        bundle.putInt("connectId", connectId);
                        message.setData(bundle);
                        handler.sendMessage(message);

                    }

                } catch (ClientProtocolException e) {

                    if (currentActivity != null && needError) {
                        if (!background) {
                        }
                    }

                    if (handler != null) {

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // The "error" key tells processHandler to stop the loader and offer a
                        // retry instead of delivering a response.
                        bundle.putString("error", "ClientProtocolException");
                        bundle.putInt("connectId", connectId);
                        message.setData(bundle);

                        handler.sendMessage(message);
                    }

                } catch (IOException e) {

                    if (currentActivity != null && needError) {
                        if (!background) {
                        }
                    }

                    if (handler != null) {

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("error", "IOException");
                        bundle.putInt("connectId", connectId);
                        message.setData(bundle);

                        handler.sendMessage(message);
                    }
                    // Only the IOException path dismisses the global progress dialog.
                    GlobalDialog.dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Reads the entity line by line and joins the lines with no separator, so "a\nb" becomes "ab".
     * Any exception while reading is swallowed and whatever was read so far is returned. That may
     * be an empty string, which APIResponse treats as a JSON error. The reader and the stream are
     * closed in finally.
     */
    public String readReceivedData() {

        InputStream instream = null;
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder(100);
        String read = "";

        try {

            instream = receivedData.getEntity().getContent();
            // Decodes with the platform default charset through an 8192-char buffer.
            reader = new BufferedReader(new InputStreamReader(instream), 8192);

            while ((read = reader.readLine()) != null) {
                sb.append(read);
            }

        } catch (Exception e) {

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (instream != null) {
                    instream.close();
                }

            } catch (IOException e) {
                // do nothing
            }
        }

        return sb.toString();
    }

    public APIResponse getResponse() {
        return response;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * Used in the DEV_MODE request log.
     */
    @Override
    public String toString() {
        return "APIRequest [endPoint=" + endPoint + ", Parameters="
                + parameters + "]";
    }

    /**
     * Lazily builds the shared client. A throwaway default client lends its scheme registry and
     * params to a ThreadSafeClientConnManager, so several request threads can share connections.
     */
    public static void initHttpClient() {
        if (httpClient == null) {
            HttpParams params;
            DefaultHttpClient hc = new DefaultHttpClient();
            ClientConnectionManager ccm = hc.getConnectionManager();
            // create an HTTP protocol parameters
            params = hc.getParams();
            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, ccm.getSchemeRegistry()), params);
            // Socket read timeout of 15 seconds and connect timeout of 20 seconds, both given in
            // milliseconds.
            httpClient.getParams().setParameter("http.socket.timeout", 15000);
            httpClient.getParams().setParameter("http.connection.timeout", 20000);
            httpClient.getParams().setParameter("Accept-Encoding", "gzip, deflate");
            httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        }
    }

    /**
     * Lets other code use the same configured client and its connection pool.
     */
    public static DefaultHttpClient getHttpClient() {
        initHttpClient();
        return httpClient;
    }

    /**
     * Called by APIRequestManager with its processHandler and the pool slot id. Builds the URL and
     * request, attaches the parameters, then runs on a new thread or inline. An exception while
     * building, such as a URISyntaxException from a malformed path, is printed and the request is
     * not run.
     */
    @Override
    public void execute(Handler handler, int connectId) {

        Log.d("APIRequest", "execute");

        String path;

        if (mode == MODE.API) {
            path = "https://www.app.example/apiv2/" + endPoint;
        } else {
            path = domain + endPoint;
        }

        // Every method other than GET becomes a POST here.
        if (httpMethod == method.GET) {
            httpRequest = new HttpGet(path);
        } else {
            httpRequest = new HttpPost(path);
        }

        // Stored before run() starts so the worker thread can tag its Message with them.
        this.connectId = connectId;
        this.handler = handler;

        try {

            if (parameters.size() > 0) {

                if (httpMethod == method.GET) {
                    // Example: parameters page=2 and q="a b" give "page=2&q=a+b", so the URI
                    // becomes path + "?page=2&q=a+b".
                    String requestString = URLEncodedUtils.format(parameters, "utf-8");
                    String query = httpRequest.getURI().toString();

                    requestString = query + "?" + requestString;

                    URI uri = new URI(requestString);
                    httpRequest.setURI(uri);

                } else {
                    ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(parameters, org.apache.http.protocol.HTTP.UTF_8));
                }

            }

            if (asynchronus) {
                Thread t = new Thread(this);
                t.start();
            } else {
                run();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns caching on for this request. run() then serves a stored body for the same endpoint
     * when its key equals modificationKey, and stores each network body under that key.
     */
    public void storeInCache(String modificationKey) {
        cacheEnabled = true;
        cacheModificationKey = modificationKey;
    }

    /**
     * Returns the parsed APIResponse, or null until run() has built one.
     */
    @Override
    public Object getReceivedData() {
        return response;
    }

    public String getLoadingTitle() {
        return loadingTitle;
    }

    public void setLoadingTitle(String loadingTitle) {
        this.loadingTitle = loadingTitle;
    }

    public String getLoadingMessage() {
        return loadingMessage;
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    public method getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(method httpMethod) {
        this.httpMethod = httpMethod;
    }

    public boolean isAsynchronus() {
        return asynchronus;
    }

    public void setAsynchronus(boolean asynchronus) {
        this.asynchronus = asynchronus;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public APIResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public void setResponseHandler(APIResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getCacheModificationKey() {
        return cacheModificationKey;
    }
}
