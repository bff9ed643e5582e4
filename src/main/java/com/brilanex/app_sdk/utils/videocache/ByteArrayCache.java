/*
 * Keeps cached bytes in memory in one growing array, with a flag that marks when all data has
 * arrived. append builds a larger copy and swaps it in. read opens a fresh stream over the current
 * array at the requested position, so a reader sees either the old array or the new one.
 */
package com.brilanex.app_sdk.utils.videocache;

import static com.google.api.client.util.Preconditions.checkArgument;
import static com.google.api.client.util.Preconditions.checkNotNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * {@link Cache} that uses {@code byte[]} as a source for cached data.
 */
public class ByteArrayCache implements Cache {

    private volatile byte[] data;
    private volatile boolean completed;

    public ByteArrayCache() {
        this(new byte[0]);
    }

    public ByteArrayCache(byte[] data) {
        this.data = checkNotNull(data);
    }

    @Override
    public void append(byte[] newData, int size) {
        checkNotNull(data);
        checkArgument(0 <= size && size <= newData.length);
        // size may be less than newData.length, and only the first size bytes are added: 10 cached
        // bytes plus a size of 4 give a 14-byte array.
        byte[] appendedData = Arrays.copyOf(data, data.length + size);
        System.arraycopy(newData, 0, appendedData, data.length, size);
        data = appendedData;
    }

    @Override
    public int available() {
        return data.length;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void complete() {
        completed = true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public int read(byte[] buffer, long offset, int length) {
        if (offset >= data.length) {
            return -1;
        }
        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too long offset for memory cache " + offset);
        }
        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
        // offset points into the cached data, not into the buffer
        arrayInputStream.skip(offset);
        // This may return fewer bytes than length: with 10 cached bytes, an offset of 8 and a
        // length of 5, it copies 2.
        return arrayInputStream.read(buffer, 0, length);
    }
}
