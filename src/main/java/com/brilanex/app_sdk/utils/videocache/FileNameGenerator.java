package com.brilanex.app_sdk.utils.videocache;

import java.io.File;

/**
 * Generates cache file based on passed url.
 */
public interface FileNameGenerator {
    /**
     * The same url has to yield the same File for the cached data to be found again.
     */
    File generate(String url);
}
