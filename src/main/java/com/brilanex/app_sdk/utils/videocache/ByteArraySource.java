/*
 * Serves a fixed byte array as a readable source. open must be called before read, and each open
 * restarts a stream at the given offset.
 */
package com.brilanex.app_sdk.utils.videocache;

import java.io.ByteArrayInputStream;

/**
 * {@link Source} that uses {@code byte[]} as a source for reading data.
 */
public class ByteArraySource implements Source {

    private final byte[] data;
    private ByteArrayInputStream arrayInputStream;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public int length() {
        return data.length;
    }

    @Override
    public void open(int offset) {
        arrayInputStream = new ByteArrayInputStream(data);
        arrayInputStream.skip(offset);
    }

    @Override
    public int read(byte[] buffer) {
        // Returns -1 once the stream has passed the end of the array, and otherwise up to
        // buffer.length bytes.
        return arrayInputStream.read(buffer, 0, buffer.length);
    }
}
