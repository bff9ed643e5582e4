/*
 * Dismisses the dialog on any button click. The callback field is fixed to null at declaration, so
 * the callback branch never runs and a click only closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

public final class NullCallbackClickListener implements DialogInterface.OnClickListener {
	//-----------------------------------------------------------------------------
	// FIELDS
	//-----------------------------------------------------------------------------
	public final ResultCallback callback = null;

	@Override
	public final void onClick(final DialogInterface dialog, int which) {
		dialog.dismiss();
		if (callback != null) {
			callback.onResult(null, null);
		}
	}
}
