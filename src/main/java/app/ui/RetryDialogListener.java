/*
 * Turns a dialog button click into a callback. A negative click cancels the dialog and reports an
 * Error "Canceled", while any other button reports no error.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

import com.brilanex.app_sdk.R;

public final class RetryDialogListener implements DialogInterface.OnClickListener {
	//-----------------------------------------------------------------------------
	// FIELDS
	//-----------------------------------------------------------------------------
	public final ResultCallback callback;

	public RetryDialogListener(ResultCallback resultCallback) {
		callback = resultCallback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Error err = null;
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
			err = new Error("Canceled");
		}
		// Both cases pass the troubleshoot string id as the result. The callback has no null
		// check, so it must be set.
		callback.onResult(R.string.troubleshoot, err);
	}
}
