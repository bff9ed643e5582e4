/*
 * Reports a dialog cancel to an optional result callback as a null result with no error. With no
 * callback, a cancel does nothing more.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

public final class CancelCallbackListener implements DialogInterface.OnCancelListener {

    public final ResultCallback callback;

    public CancelCallbackListener(final ResultCallback resultCallback) {
        callback = resultCallback;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (callback != null) {
            callback.onResult(null, null);
        }
    }
}
