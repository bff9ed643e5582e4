/*
 * Shows a long toast through the global context telling the user the camera could not open without
 * permission.
 */
package com.brilanex.analyzer.camera;

import android.content.Context;
import android.widget.Toast;

import com.brilanex.app_sdk.data.GlobalData;

public final class PermissionDeniedToast implements Runnable {
    @Override
    public final void run() {
        final Context context = GlobalData.getInstance().context;
        Toast.makeText(context, "Unable to open camera: permission denied", Toast.LENGTH_LONG).show();
    }
}
