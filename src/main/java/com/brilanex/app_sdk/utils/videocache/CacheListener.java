package com.brilanex.app_sdk.utils.videocache;

import java.io.File;

/**
 * Listener for cache availability.
 */
public interface CacheListener {
    /**
     * Receives the cache file together with the url passed for it.
     */
    void onCacheAvailable(File file, String url, int cacheAvailable);
}
