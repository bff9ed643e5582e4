/*
 * Checks what happens when the native analyzer cannot be linked. Opening the scanner shows an
 * alert with the camera-buffer failure text, and its positive button closes the scanner activity.
 */
package com.brilanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brilanex.app_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs without the native analyzer on the library path (its own surefire execution). */
@RunWith(RobolectricTestRunner.class)
public class EngineMissingTest {

    @Test
    public void failedEngineLinkShowsTheDialogThatClosesTheScanner() throws Exception {
        ScannerRun run = ScannerRun.open();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.camera_buffer_init_failed),
                Shadows.shadowOf(dialog).getMessage().toString());
        // The click only queues the close; settle runs the looper, so isFinishing reflects it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScannerRun.settle();
        assertTrue(run.controller.get().isFinishing());
    }
}
