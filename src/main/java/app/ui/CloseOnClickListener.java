package app.ui;

import android.content.DialogInterface;

public final class CloseOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Closes the dialog whichever button was pressed; the id is unused.
     */
    @Override
    public final void onClick(final DialogInterface dialog,
                        @SuppressWarnings("unused") final int i) {
        dialog.dismiss();
    }
}
