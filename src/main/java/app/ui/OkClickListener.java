/*
 * Closes the dialog on a click, then notifies the optional FinishOnResult callback with a null
 * result and error. DialogFactory attaches it to the play store dialog's OK button.
 */
package app.ui;

import android.content.DialogInterface;

import app.marker.ResultCallback;

import com.brilanex.app_sdk.activities.FinishOnResult;

/**
 * ok click listener.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {

    public final ResultCallback callback;

    public OkClickListener(FinishOnResult finishOnResult) {
        callback = finishOnResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface,int i) {
        dialogInterface.dismiss();
        if (callback != null) {
            callback.onResult(null, null);
        }
    }
}
