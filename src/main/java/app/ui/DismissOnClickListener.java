/*
 * Closes the dialog on any button click, ignoring which button it was.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog,
                        @SuppressWarnings("unused") final int which) {
        dialog.dismiss();
    }
}
