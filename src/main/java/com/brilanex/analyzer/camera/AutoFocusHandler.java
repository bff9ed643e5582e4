/*
 * Runs a repeating autofocus cycle for a legacy android.hardware.Camera. focusRunnable starts an
 * autofocus on the current camera, and the callback re-posts focusRunnable on the shared
 * GlobalData handler. Focusing therefore repeats until camera is set to null or the posted
 * runnable is removed. The camera field is assigned from outside.
 */
package com.brilanex.analyzer.camera;

import android.hardware.Camera;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;

@SuppressWarnings({"deprecation"})
public final class AutoFocusHandler {
    public final class AutoFocusRunnable implements Runnable {

        public final class AutoExposureUnlocker implements Camera.AutoFocusCallback {

            @Override
            public final void onAutoFocus(boolean success, Camera c) {
                try {
                    Camera.Parameters p;
                    p = c.getParameters();
                    // Auto exposure is locked and then unlocked again, each in its own parameter
                    // write, so the camera ends with the lock off.
                    if (p.isAutoExposureLockSupported()) {
                        p.setAutoExposureLock(true);
                        c.setParameters(p);
                        p = c.getParameters();
                        p.setAutoExposureLock(false);
                        c.setParameters(p);
                    }
                    // After a successful focus the next attempt waits 5000 ms; after a failed
                    // focus it waits 1000 ms.
                    globalData.handler.postDelayed(focusRunnable, success ? 5000 : 1000);
                } catch (Exception e) {
                    Log.errorWithThrowable(tag, "onAutoFocus error", e);
                }
            }
        }

        public final AutoExposureUnlocker callback = new AutoExposureUnlocker();

        @Override
        public final void run() {
            final Camera c = camera;
            if (c != null) {
                // Drops any pending re-post first, so only one cycle stays scheduled.
                globalData.handler.removeCallbacks(focusRunnable);
                try {
                    c.autoFocus(callback);
                } catch (Exception e) {
                    // Errors whose message mentions release() are not logged.
                    if (e.getMessage() == null || !e.getMessage().contains("release()"))
                        Log.errorWithThrowable(tag, "Camera1AutoFocusHandler.run", e);
                }
            }
        }

    }

    public Camera camera;
    public final AutoFocusRunnable focusRunnable = new AutoFocusRunnable();
    public final GlobalData globalData = GlobalData.getInstance();
    public final String tag = AutoFocusHandler.class.getName();

}
