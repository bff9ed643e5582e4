/*
 * Dismisses the dialog, then reports the click to the callback as a boolean with no error.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

public final class YesNoClickListener implements DialogInterface.OnClickListener {
	//-----------------------------------------------------------------------------
	// FIELDS
	//-----------------------------------------------------------------------------
	public final ResultCallback callback;

	public YesNoClickListener(final ResultCallback resultCallback) {
		callback = resultCallback;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Only the positive button gives true. Negative, neutral or any other value gives false;
		// for example, which = BUTTON_NEUTRAL reports false. The callback must be set.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				callback.onResult(true, null);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				callback.onResult(false, null);
				break;
		}
	}
}
