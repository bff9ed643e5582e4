package com.brilanex.app_sdk.utils.videocache;

/**
 * Source for proxy: where the bytes of a url are read from.
 */
public interface Source {

    int length();

    void open(int offset);

    int read(byte[] buffer);

    void close();
}
