/*
 * Runnable that completes a share operation for the scanner reached through the handler: it
 * re-enables the shoot button, then on success may collect troubleshoot info for the files, and on
 * failure shows the error message in a long toast.
 */
package com.brilanex.app_sdk.activities;

import android.widget.Toast;

import java.util.ArrayList;

public final class ShareResultRunnable implements Runnable {
    public final ScannerActivityBase.ShareResultHandler handler;
    public final Throwable error;
    public final ArrayList files;

    @Override
    public final void run() {
        // Re-enabled before branching, so both success and failure restore the button.
        handler.outer.scanner.mShootBtn.setEnabled(true);
        if (error == null) {
            // The files are passed on only when this share_saved_images setting reads true.
            if (handler.outer.scanner.mSettingsHelper.getBooleanPref(true, "share_saved_images")) {
                handler.outer.scanner.collectTroubleshootInfo(files);
            }
        } else {
            Toast.makeText(handler.outer.scanner.getContext(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public ShareResultRunnable(ScannerActivityBase.ShareResultHandler handler, Throwable error,
                                  ArrayList files) {
        super();
        this.handler = handler;
        this.error = error;
        this.files = files;
    }
}
