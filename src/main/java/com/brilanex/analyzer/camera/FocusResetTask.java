/*
 * Switches a Camera1 camera to the given focus mode and reports the outcome. The task stops the
 * pending autofocus cycle and applies auto or infinity when the container lists the mode as
 * supported. For auto it restarts the cycle by posting the handler's focusRunnable. The callback
 * receives true and null on success, or false and the caught exception.
 */
package com.brilanex.analyzer.camera;

import android.hardware.Camera;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.loggers.Log;

@SuppressWarnings("ALL")
public final class FocusResetTask implements Runnable {

    public final AutoFocusHandler handler;
    public final CameraContainer.FocusMode mode;
    public final ResultCallback callback;

    @Override
    public final void run() {
        handler.globalData.handler.removeCallbacks(handler.focusRunnable);
        final Camera c = handler.camera;
        // With no camera the task returns without invoking the callback.
        if (c == null) return;
        Exception ee = null;
        try {
            // The cast needs apiType to be Camera1; otherwise the ClassCastException is caught and
            // reported to the callback.
            Camera1Container camera = (Camera1Container)CameraContainer.getInstance();
            if (camera.getSupportedFocusModes().contains(mode)) {
                final Camera.Parameters p = handler.camera.getParameters();
                switch(mode) {
                    case auto:
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        break;
                    case infinity:
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        break;
                }
                camera.applyParameters(p);
                // Infinity leaves the focus cycle stopped, while auto cancels any autofocus in
                // progress before restarting the cycle.
                if (mode == CameraContainer.FocusMode.auto) {
                    c.cancelAutoFocus();
                    handler.globalData.handler.post(handler.focusRunnable);
                }
            }
        } catch (Exception e) {
            ee = e;
            if (e.getMessage() == null || !e.getMessage().contains("release()"))
                Log.errorWithThrowable(handler.tag, "resetFocus error", e);
        }
        if (callback != null) callback.onResult(ee == null, ee);
    }

    public FocusResetTask(AutoFocusHandler afh, CameraContainer.FocusMode fm, Camera1Container.BooleanCallback c) {
        handler = afh;
        mode = fm;
        callback = c;
    }


}
