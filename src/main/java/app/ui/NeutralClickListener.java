/*
 * Reports a neutral-button click to an optional callback as a null result with no error.
 * DialogFactory's message dialog also gives its dismiss listener the same callback, so that
 * callback can be reached on both the click and the dismissal.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

public final class NeutralClickListener implements DialogInterface.OnClickListener {
    //-----------------------------------------------------------------------------
    // FIELDS
    //-----------------------------------------------------------------------------
    public final ResultCallback callback;

    public NeutralClickListener(final ResultCallback resultCallback) {
        callback = resultCallback;
    }

    @Override
    public final void onClick(final DialogInterface dialog,
                        @SuppressWarnings("unused") final int which) {
        if (callback != null) {
            callback.onResult(null, null);
        }
    }
}
