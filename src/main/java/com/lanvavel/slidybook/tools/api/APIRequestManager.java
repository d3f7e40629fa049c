/*
 * Queues API requests, runs up to 15 at once through a fixed pool of slots, and routes each result
 * back to the caller's APIResponseHandler. send() appends the request and its handler to two
 * parallel FIFO lists. process() pairs the list heads with a free slot and calls execute() with
 * processHandler and the slot id. When the request's Message arrives, processHandler delivers the
 * response or offers a retry, frees the slot and starts the next queued request. The lists and
 * slots are static, so all callers share one queue.
 */
package com.lanvavel.slidybook.tools.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;
import com.lanvavel.slidybook.tools.loader.Loader;

import java.util.ArrayList;
import java.util.List;

public class APIRequestManager {

    /**
     * REQUESTS and HANDLERS are always added to and removed from together, so equal indexes belong
     * to the same call.
     */
    private final static List<APIRequest> REQUESTS = new ArrayList<APIRequest>();
    private final static List<APIResponseHandler> HANDLERS = new ArrayList<APIResponseHandler>();
    private final static Pool POOLS = new Pool();

    /**
     * Receives the Message each request thread sends; the connectId in it finds the slot that
     * holds the request and its handler.
     */
    private static Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            int connectId = message.getData().getInt("connectId");
            Connect connect = POOLS.getConnect(connectId);

            // A missing "error" key means success, whether the body came from the network or from
            // the cache.
            if (message.getData().getString("error") == null) {

                Object receivedData = connect.request.getReceivedData();
                if (connect.handler != null) {
                    connect.handler.sendAPIResponse(connect.request, receivedData);
                }

            } else {
                // On failure the loader is stopped here, because the response handler never sees
                // this request.
                Loader.getInstance().stop(connect.request.getIdentifier());
                retry(connect.request, connect.handler);
            }

            // Freeing the slot before process() lets the next queued request take it.
            POOLS.freeConnect(connectId);
            process();
        }
    };

    /**
     * Shows a cancel/retry dialog on the current activity; choosing retry passes the same request
     * and handler to send(), which queues them again.
     */
    public static void retry(final APIRequest request, final APIResponseHandler handler) {

        GlobalDialog.setYesNoQuestion(App.getCurrentActivity(), App.getInstance().getResources().getString(R.string.title_connection_failed), App.getInstance().getResources().getString(R.string.common_cancel), App.getInstance().getResources().getString(R.string.common_retry), new GlobalDialog.YesNoHandler() {
            @Override
            public void handleYesNo(boolean yes) {

                if (yes) {
                    APIRequestManager.send(request, handler);
                }

            }
        });
    }

    public static void send(APIRequest request, APIResponseHandler handler) {

        // When offline nothing is queued and the retry dialog appears straight away.
        if (!isOnline()) {
            retry(request, handler);
        } else {
            request.setResponseHandler(handler);
            // The handler gets the request's background flag so it knows whether to stop a loader.
            handler.setBackground(request.isBackground());
            REQUESTS.add(request);
            HANDLERS.add(handler);
            process(request);
        }
    }

    /**
     * Starts at most one queued request; when all 15 slots are busy it does nothing, and the
     * request stays queued until processHandler frees a slot.
     */
    private static void process() {

        if (REQUESTS.size() > 0) {

            Connect connect = POOLS.getFreeConnect();
            if (connect != null) {
                connect.request = REQUESTS.remove(0);
                connect.handler = HANDLERS.remove(0);
                connect.request.execute(processHandler, connect.id);
            }
        }
    }

    /**
     * Same as process(), but also shows the loader for the request passed in.
     */
    private static void process(APIRequest request) {

        if (REQUESTS.size() > 0) {

            Connect connect = POOLS.getFreeConnect();
            if (connect != null) {
                connect.request = REQUESTS.remove(0);
                connect.handler = HANDLERS.remove(0);
                displayLoader(request);
                connect.request.execute(processHandler, connect.id);
            }
        }
    }

    /**
     * Picks the Loader call that matches what the request supplies: title and message, message
     * only, or neither. Background requests show nothing.
     */
    private static void displayLoader(APIRequest request) {
        // Displays loader.
        if (!request.isBackground()) {
            if (request.getLoadingTitle() != null && request.getLoadingMessage() != null) {
                Loader.getInstance().start(request.getLoadingTitle(), request.getLoadingMessage(), request.getIdentifier());
            } else if (request.getLoadingMessage() != null) {
                Loader.getInstance().start(request.getLoadingMessage(), request.getIdentifier());
            } else {
                Loader.getInstance().start(request.getIdentifier());
            }
        }
    }

    /**
     * True when an active network is connected or connecting; send() checks this only once, when
     * the request is sent.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public interface APIManagable {
        void execute(Handler handler, int connectId);
        Object getReceivedData();
    }

    private static class Pool {

        /**
         * Size of the pool, and so the cap on requests running at once.
         */
        private static final int NB_CONNECT = 15;
        private static final Connect[] CONNECTS = new Connect[NB_CONNECT];

        public Pool() {
            for (int i = 0; i < NB_CONNECT; i++) {
                CONNECTS[i] = new Connect(i);
            }
        }

        /**
         * Scans the slots in order and claims the first unused one under that slot's lock, so two
         * threads cannot claim the same slot; returns null when all are in use.
         */
        public Connect getFreeConnect() {

            for (Connect connect : CONNECTS) {

                synchronized (connect) {
                    if (!connect.isUsed) {
                        connect.isUsed = true;
                        return connect;
                    }
                }
            }

            return null;
        }

        /**
         * Clears the slot's references so finished requests and handlers can be collected.
         */
        public void freeConnect(int id) {

            Connect connect = CONNECTS[id];
            synchronized (connect) {
                connect.isUsed = false;
                connect.request = null;
                connect.handler = null;
            }
        }

        public Connect getConnect(int id) {
            return CONNECTS[id];
        }
    }

    private static class Connect {

        public int id;
        public boolean isUsed;
        public APIRequest request;
        public APIResponseHandler handler;

        public Connect(int id) {
            this.id = id;
            this.isUsed = false;
        }
    }
}
