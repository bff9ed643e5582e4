/*
 * Makes a SparseArray serializable by writing its entries as an array of key and value pairs and
 * rebuilding them when read.
 */
package com.brilanex.app_sdk.utils;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
    private static final long serialVersionUID = 824056059663678000L;

    public SerializableSparseArray() {
        super();
    }

    public SerializableSparseArray(int capacity) {
        super(capacity);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Each element is a two-item array holding the key, boxed as an Integer, and then the
        // value, as writeObject stores it; entries are added back from last to first through
        // append.
        Object[] map = (Object[]) stream.readObject();
        for(int i = map.length - 1; i >= 0; i--) {
            Object[] entry = (Object[]) map[i];
            append((Integer) entry[0], (E) entry[1]);
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        final int size = size();
        Object[] map = new Object[size];
        for(int i = size - 1; i >= 0; i--) {
            // keyAt and valueAt index by position, so the pairs are stored in ascending key order.
            map[i] = new Object[] { keyAt(i), valueAt(i)};
        }
        stream.writeObject(map);
    }
}
