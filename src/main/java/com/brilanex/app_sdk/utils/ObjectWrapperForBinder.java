package com.brilanex.app_sdk.utils;

import android.os.Binder;

/**
 * Wraps an arbitrary object in a Binder so it can be passed in a Bundle.
 */
public class ObjectWrapperForBinder extends Binder {
    /**
     * Holds the reference as given, and getData returns that same reference.
     */
    private final Object mData;

    public ObjectWrapperForBinder(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
