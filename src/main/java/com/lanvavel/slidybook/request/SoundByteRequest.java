package com.lanvavel.slidybook.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvavel.slidybook.tools.helper.file.FileHelper;

/**
 * A request that downloads the bytes of a sound at a given URL and writes them to a file.
 */
public class SoundByteRequest extends Request<byte[]> {

    /** Socket timeout in milliseconds for sound requests */
    private static final int TIMEOUT_MS = 300000;

    /** Default number of retries for sound requests */
    private static final int MAX_RETRIES = 2;

    /** Default backoff multiplier for sound requests */
    private static final float BACKOFF_MULT = 2f;

    private final Response.Listener mListener;

    /**
     * Lock so that only one response is parsed at a time (to avoid OOM's)
     */
    private static final Object sDecodeLock = new Object();


    private WriteSound mWriteSound;
    
    /**
     * writeSound must be non-null. Its filePath and soundName name the file that the body is
     * written to.
     */
    public SoundByteRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, WriteSound writeSound) {
        super(Method.GET, url, errorListener);
        // The timeout grows by the multiplier on each retry: 300000, then 900000, then 2700000 ms,
        // for at most three attempts.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT));
        mListener = listener;
        mWriteSound = writeSound;
    }


    @Override
    public Priority getPriority() {
        // HIGH places sounds ahead of NORMAL image requests in the queue.
        return Priority.HIGH;
    }



    /**
     * Parsing runs on a Volley network thread. The lock is static, so sound parses from every
     * instance run one at a time, separately from image requests.
     */
    @Override
    protected Response<byte[]> parseNetworkResponse(final NetworkResponse response) {
        // Serialize all parsing on a global lock to reduce concurrent heap usage.
        synchronized (sDecodeLock) {
            try {
                return doParse(response);
            } catch (OutOfMemoryError e) {
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Writes the received data to its file and builds the response.
     */
    private Response doParse(NetworkResponse response) {
        byte[] data = response.data;
        Response result;
        // With no body, no file is written and the error listener is called.
        if (data == null) {
            result = Response.error(new ParseError());
        } else {
            // The file is written inside the lock, before the success response is built.
            FileHelper.getInstance().write(mWriteSound.filePath, mWriteSound.soundName, data);
            result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        }
        return result;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
