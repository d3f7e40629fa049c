package com.lanvavel.slidybook.tools.api.v3;

/**
 * Told when an APIJsonRequest fails, on the main thread.
 */
public interface APIErrorListener {

    void onError(ApiError error);
}
