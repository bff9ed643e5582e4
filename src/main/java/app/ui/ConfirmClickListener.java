/*
 * Reports a dialog button click to the result callback as a null result with no error, whichever
 * button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;


public final class ConfirmClickListener implements DialogInterface.OnClickListener {
	//-----------------------------------------------------------------------------
	// FIELDS
	//-----------------------------------------------------------------------------
	public final ResultCallback callback;

	public ConfirmClickListener(ResultCallback resultCallback) {
		callback = resultCallback;
	}

	@Override
	public final void onClick(DialogInterface dialog,
						@SuppressWarnings("unused") int which) {
		// Unlike the other listeners, there is no null check here, so the callback must be set.
		callback.onResult(null, null);
	}
}
