package com.lanvavel.slidybook.tools.api.cache;

/**
 * A response body kept for an end point, with the key of the version it belongs to.
 */
public class APICachedResponse {

    private final String cacheModificationKey;
    private final String data;

    public APICachedResponse(String cacheModificationKey, String data) {
        this.cacheModificationKey = cacheModificationKey;
        this.data = data;
    }

    public String getCacheModificationKey() {
        return cacheModificationKey;
    }

    public String getData() {
        return data;
    }
}
