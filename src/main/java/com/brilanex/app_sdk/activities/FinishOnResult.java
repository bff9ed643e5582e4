/*
 * Result callback that finishes the scanner held by the given FinishListener once called,
 * regardless of the result or error passed in.
 */
package com.brilanex.app_sdk.activities;

import app.marker.ResultCallback;

public final class FinishOnResult implements ResultCallback {
    public final ScannerActivityBase.FinishListener listener;

    @Override
    public final void onResult(Object result, Throwable error) {
        // A null result passes this cast; any other non-Void object throws ClassCastException.
        Void ignore = (Void)result;
        listener.scanner.finish();
    }

    public FinishOnResult(ScannerActivityBase.FinishListener finishListener) {
        listener = finishListener;
    }
}
