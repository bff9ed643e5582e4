/*
 * Forwards a dialog's dismissal to an optional result callback as a null result with no error, so
 * the caller learns the dialog closed.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

public final class DismissCallbackListener implements DialogInterface.OnDismissListener {
    public final ResultCallback callback;

    public DismissCallbackListener(final ResultCallback resultCallback) {
        callback = resultCallback;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        if (callback != null) {
            callback.onResult(null, null);
        }
    }
}
