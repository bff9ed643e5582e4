package com.brilanex.app_sdk.utils.videocache;

/**
 * Cache for proxy: the bytes of one url as far as they have been fetched.
 */
public interface Cache {

    int available();

    int read(byte[] buffer, long offset, int length);

    void append(byte[] data, int length);

    void close();

    void complete();

    boolean isCompleted();
}
