/*
 * When run, hands the saved frame files to the result callback with no error, so the callback runs
 * on whatever handler the runnable is posted to.
 */
package com.brilanex.app_sdk.activities;

import java.util.ArrayList;

import app.marker.ResultCallback;

public final class FrameSaveRunnable implements Runnable {

    public final ResultCallback callback;
    public final ArrayList frames;

    public FrameSaveRunnable(ResultCallback callback, ArrayList frames) {
        this.callback = callback;
        this.frames = frames;
    }

    @Override
    public void run() {
        callback.onResult(frames, null);
    }
}
