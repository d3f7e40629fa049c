package com.lanvavel.slidybook.tools.api.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of API response bodies, one per end point, for the life of the process. A
 * caller whose modification key differs from the stored one treats the entry as stale.
 */
public class APICacheManager {

    private static final Map<String, APICachedResponse> RESPONSES = new HashMap<String, APICachedResponse>();

    /**
     * Null when nothing is stored for this end point.
     */
    public static synchronized APICachedResponse getAPIResponse(String endPoint) {
        return RESPONSES.get(endPoint);
    }

    /**
     * Replaces what was stored for this end point. APIRequest calls it from its worker thread.
     */
    public static synchronized void storeAPIResponse(String endPoint, String cacheModificationKey, String data) {
        RESPONSES.put(endPoint, new APICachedResponse(cacheModificationKey, data));
    }
}
