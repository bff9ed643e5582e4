/*
 * Runs a Camera2 camera into an OpenGL preview texture and keeps one shared capture request in
 * line with stored settings: focus, white balance, zoom, exposure compensation and edge mode.
 * startPreview closes any earlier device and picks a camera and preview size. It then sets the
 * renderer rotation, gets a SurfaceTexture from the renderer and calls openCamera. The device
 * callback builds requestBuilder and a session, and the session callback starts the background
 * thread and the repeating request. Setters change requestBuilder and resend it when a session
 * exists. A capture callback watches autofocus state changes and schedules retriggers on the
 * global handler, while cameraOpenCloseLock keeps opening and closing from overlapping.
 */
package com.brilanex.analyzer.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.ImageRenderer;
import com.brilanex.analyzer.gpu.Rotation;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Area;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 implementation of CameraContainer. getMaxZoom returns ten times the maximum digital
 * zoom. updateCameraParamsFromSettings writes all stored settings into the current request.
 */
public final class Camera2Container extends CameraContainer {
    public static Camera2Container singleton;
    /**
     * Fetched once, when the object is built, from the global application context.
     */
    public final CameraManager cameraManager = (CameraManager) GlobalData.getInstance().getContext().getSystemService(Context.CAMERA_SERVICE);
    /**
     * Made by the renderer in startPreview. onOpened sizes its buffers to previewSize and wraps it
     * in the preview Surface.
     */
    public SurfaceTexture surfaceTexture = null;
    /**
     * Set together with cameraCharacteristics by selectCamera; several getters below return 0 or
     * false while this is null.
     */
    public String cameraId;
    public CameraCharacteristics cameraCharacteristics;
    /**
     * Comes from chooseSize in selectCamera and is used for the texture buffer size, the renderer
     * texture and the touch-to-preview mapping.
     */
    public Size previewSize = null;
    public CameraDevice cameraDevice = null;
    /**
     * Created in onOpened from TEMPLATE_PREVIEW and null before the first open, which is why most
     * setters check it first; close() does not clear it.
     */
    public CaptureRequest.Builder requestBuilder = null;
    /**
     * Set in onConfigured and cleared in close(). While it is null, setters only change the
     * builder and the values take effect when onConfigured starts the repeating request.
     */
    public CameraCaptureSession captureSession = null;
    /**
     * Recreated in each onConfigured and stopped in close(); its handler receives the capture
     * callback for repeating and single requests.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    /**
     * One permit. openCamera takes it and onOpened, or a failure before opening, gives it back.
     * close() takes and returns it around the teardown, so a close waits for an open that is still
     * in progress.
     */
    public final Semaphore cameraOpenCloseLock = new Semaphore(1);
    //region session state callback
    public final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        // Runs once the preview session is ready; this is the point where frames start flowing.
        @Override
        public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
            Log.info("Camera2Container", "onConfigured");
            // Stored before the repeating request is sent, so setters called from now on resend
            // their changes straight away.
            captureSession = cameraCaptureSession;

            // Control mode AUTO lets the separate AE, AF and AWB modes already in the builder take
            // effect.
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            // restart the background thread
            if (backgroundThread != null) {
                try {
                    // quitSafely lets queued callbacks finish and join waits for the thread to
                    // end, so no old callback runs after the handler is replaced.
                    backgroundThread.quitSafely();
                    backgroundThread.join();
                    backgroundThread = null;
                    backgroundHandler = null;
                } catch (InterruptedException e) {
                    Log.errorWithThrowable("Camera2Container", "stopBackgroundThread error", e);
                }

                final Handler handler = GlobalData.getInstance().handler;
                // Drops autofocus retriggers still pending from an earlier session so they cannot
                // fire against this one.
                handler.removeCallbacks(focusResetRunnable);
            }
            // A fresh thread per session; its handler is passed to every setRepeatingRequest and
            // capture call below.
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());

            try {
                // A failure here is only logged, and the preview then gets no frames.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (Exception e) {
                Log.error("Camera2Container", e.getMessage());
            }
        }

        @Override
        public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            // There is no retry; captureSession stays null, so later setters only update the
            // builder.
            Log.error("Camera2Container", "CameraCaptureSession Configure failed");
        }
    };
    //endregion
    //region device state callback
    public final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public final void onDisconnected(CameraDevice cameraDevice) {
            // A device that fails before onOpened returns the permit taken by openCamera. Without
            // it the next openCamera would time out after 2.5 s and close() would block. An opened
            // device gave it back in onOpened already.
            if (Camera2Container.this.cameraDevice != cameraDevice) cameraOpenCloseLock.release();
            Log.error("Camera2Container", "onDisconnected");
        }

        @Override
        public final void onError(CameraDevice cameraDevice, int i) {
            // Same permit rule as onDisconnected: only a device that never reached onOpened still
            // holds it.
            if (Camera2Container.this.cameraDevice != cameraDevice) cameraOpenCloseLock.release();
            Log.error("Camera2Container", "CameraDevice onError: " + i);
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Released first, so close() can proceed as soon as the device exists; the permit is
            // held only while opening.
            cameraOpenCloseLock.release();
            Log.info("Camera2Container", "onOpened");
            // Stored before anything else uses it; onDisconnected and onError compare against this
            // field to tell whether the permit was already returned.
            Camera2Container.this.cameraDevice = cameraDevice;
            SurfaceTexture texture = Camera2Container.this.surfaceTexture;
            // startPreview creates the texture before calling openCamera. If it is still missing, no
            // session is built.
            if (texture == null) {
                Log.error("Camera2Container", "texture is null");
                return;
            }

            // The buffer size must match previewSize, the size the renderer built the texture with
            // in startPreview.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);

            try {
                // A new builder each open, so settings are reapplied here. captureSession is null
                // at this point, so updateCameraParamsFromSettings only fills the builder.
                Camera2Container.this.requestBuilder = Camera2Container.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Camera2Container.this.updateCameraParamsFromSettings();//configure all settings
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The request must target the same surface the session is configured with below.
            requestBuilder.addTarget(previewSurface);

            try {
                // A null handler makes the session callbacks arrive on the calling thread's
                // looper.
                Camera2Container.this.cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), sessionStateCallback, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //endregion
    public final FocusCaptureCallback captureCallback = new FocusCaptureCallback();

    /**
     * close() with nothing open only cycles the lock; selectCamera then fills
     * cameraCharacteristics and previewSize before any startPreview.
     */
    public Camera2Container() {
        super();
        close();
        selectCamera();
    }

    /**
     * The last AF state seen by processResult, or null while AF is off. It drives change detection
     * and makes setFocusMode skip auto mode during an active scan.
     */
    public Integer lastAfState = null;

    @Override
    public final void startPreview(GPUImage gpuImage) {

        try {
            // Tears down any earlier session and device first, then reselects the camera so
            // characteristics and previewSize are fresh.
            close();
            selectCamera();
            SettingsHelper settings = SettingsHelper.getInstance();
            // The OR keeps refreshPending true if it was already pending; the call goes through
            // CameraContainer.getInstance() rather than this object.
            settings.refreshPending = CameraContainer.getInstance().updateCameraParamsFromSettings() || settings.refreshPending;
            applySettingsFocus();
            GLSurfaceView glSurfaceView = gpuImage.surfaceView;
            ImageRenderer renderer = gpuImage.renderer;
            if (glSurfaceView != null) {
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }

            // If LENS_FACING or SENSOR_ORIENTATION is missing, unboxing throws. Facing then stays
            // BACK and the orientation falls back to 90.
            int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
            int cameraOrientation;
            try {
                lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                cameraOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (Exception e) {
                cameraOrientation = 90;
            }

            // Example: a back sensor at 90 gives 450 % 360 = 90, or ROTATION_90; a front sensor at
            // 270 gives 270, or ROTATION_270.
            int angle;
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                angle = cameraOrientation + 360;
            } else {
                angle = cameraOrientation;
            }

            angle = angle % 360;
            // Any angle other than 90, 180 or 270 keeps NORMAL.
            Rotation rotation = Rotation.NORMAL;
            if (angle == 90) {
                rotation = Rotation.ROTATION_90;
            } else if (angle == 180) {
                rotation = Rotation.ROTATION_180;
            } else if (angle == 270) {
                rotation = Rotation.ROTATION_270;
            }

            renderer.setRotation(rotation);
            // Must come before openCamera, because onOpened needs this texture and skips building
            // the session without it.
            surfaceTexture = renderer.setUpSurfaceTexture(this.previewSize.getWidth(), this.previewSize.getHeight());

            // A lock timeout inside openCamera arrives as a RuntimeException and is logged by the
            // catch below.
            this.openCamera();
        } catch (Exception e) {
            Log.errorWithThrowable("Camera2Container", "Camera failed to open", e);
        }
    }

    /**
     * Maps the mode to a Camera2 AF constant the same way setFocusMode does, then checks that it
     * appears in CONTROL_AF_AVAILABLE_MODES. Auto becomes AF_MODE_AUTO when
     * isHardwareLevelSupported is true or the minimum focus distance is above 0 (0 marks a
     * fixed-focus lens); otherwise it becomes CONTINUOUS_PICTURE. Infinity becomes AF_MODE_OFF and
     * other modes become -1, which never matches. A missing list or any exception gives false.
     */
    public final boolean isFocusModeSupported(FocusMode focusMode) {
        boolean result = false;
        int cameraAfMode;
        try {
            int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

            switch (focusMode) {
                case auto:
                    boolean isCameraAutoSupported = false;
                    if (isHardwareLevelSupported()) {
                        isCameraAutoSupported = true;
                    } else {
                        float minFocus = 0;
                        if (cameraId != null) {
                            Float temp = null;
                            try {
                                temp = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                            } catch (Exception exception) {
                                android.util.Log.e("Camera2Container", "isHardwareLevelSupported Error", exception);
                            }

                            if (temp != null) {
                                minFocus = temp;
                            }
                        }

                        if (minFocus > 0f) {
                            isCameraAutoSupported = true;
                        }
                    }

                    cameraAfMode = isCameraAutoSupported ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                    break;
                case infinity:
                    cameraAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                    break;
                default:
                    cameraAfMode = -1;
                    break;
            }

            if (afModes != null) {
                for (int i : afModes) {
                    if (i == cameraAfMode) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {

        }
        return result;
    }

    /**
     * Stops the background thread before taking the lock, so no capture callback runs while the
     * session and device close.
     */
    @Override
    public void close() {

        if (backgroundThread != null) {//stop running
            try {
                backgroundThread.quitSafely();
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                Log.errorWithThrowable("Camera2Container", "stopBackgroundThread error", e);
            }

            final Handler handler = GlobalData.getInstance().handler;
            handler.removeCallbacks(focusResetRunnable);
        }

        try {
            // No timeout: this blocks while an openCamera is waiting for onOpened.
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                // The session is closed before the device that owns it.
                captureSession = null;
            }

            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Returns true only if a camera is selected, the builder exists and no Throwable escapes.
     * Changes are collected in the builder and sent once by the setRepeatingRequest at the end.
     */
    @Override
    public final boolean updateCameraParamsFromSettings() {
        boolean result = false;

        if (cameraId != null && requestBuilder != null) {
            applySettingsFocus();

            try {
                SettingsHelper settingsHelper = SettingsHelper.getInstance();
                WhiteBalanceMode wb = getWhiteBalance();
                WhiteBalanceMode prefWb = settingsHelper.getWhiteBalanceMode();
                // Only changes the mode when the builder already holds a known AWB mode; with no
                // mode set, getWhiteBalance returns null and nothing is changed.
                if (wb != null && wb != prefWb) {
                    setWhiteBalance(prefWb);
                }

                if (isZoomSupported()) {
                    // The key and default differ by API flag: 1.0 under "c2_camera_zoom" and 8.0
                    // under "camera_zoom".
                    String key = settingsHelper.isC2ApiEnabled() ? "c2_camera_zoom" : "camera_zoom";
                    float defZoom = settingsHelper.isC2ApiEnabled() ? 1.0F : 8.0F;

                    float value;
                    try {
                        value = Float.parseFloat(settingsHelper.getSdkPrefs().getString(key, "" + defZoom));
                        // Example: a max digital zoom of 4 gives getMaxZoom 40. A stored 50 is
                        // replaced by the default and written back, while 30 is kept.
                        if (value > CameraContainer.getInstance().getMaxZoom()) { //zoom > max preview zoom
                            value = defZoom;
                            settingsHelper.setCameraZoom(value);
                        }
                    } catch (Exception e) {
                        // An unparseable value uses the default without saving it.
                        value = defZoom;
                    }
                    // setZoom only edits SCALER_CROP_REGION; the resend below applies it.
                    setZoom(value);
                }

                // When exposure compensation is set to disabled, it is reset to 0. That also turns
                // AE on, but only when the compensation range is not a single value.
                if (settingsHelper.exposureCompensationType == R.string.disabled_capital) {
                    setExposureCompensation(0);
                }
                settingsHelper.isC2ApiEnabled();

                // use the lowest sharpness the camera supports
                if (settingsHelper.getSdkPrefs().getBoolean("set_sharpness_to_minimum", true)) {
                    // Prefers EDGE_MODE_OFF and falls back to FAST; the mode is set only if the
                    // camera lists it.
                    int edgeMode = isEdgeModeSupported(CameraMetadata.EDGE_MODE_OFF) ? CameraMetadata.EDGE_MODE_OFF : CameraMetadata.EDGE_MODE_FAST;
                    if (requestBuilder != null && isEdgeModeSupported(edgeMode)) {
                        try {
                            requestBuilder.set(CaptureRequest.EDGE_MODE, edgeMode);
                            if (captureSession != null) {
                                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                            }
                        } catch (Exception e) {
                            Log.errorWithThrowable("Camera2Container", "CameraContainer2: setEdgeMode error", e);
                        }
                    }
                }

                if (captureSession != null) {
                    // Sends every change made above, zoom included, in one repeating request.
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                }
                result = true;
            } catch (Throwable e) {
                Log.errorWithThrowable("Camera2Container", "updateCameraParamsFromSettings error:", e);
            }
        }
        return result;
    }

    /**
     * Takes the open/close permit and asks CameraManager to open cameraId. The permit is returned
     * by onOpened, by onDisconnected or onError before opening, or right here if permission is
     * missing.
     */
    public final void openCamera() throws CameraAccessException, InterruptedException {
        // Waits up to 2.5 s for a close or an earlier open to finish.
        if (!cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
            throw new RuntimeException("Time out waiting to lock camera opening.");
        } else {
            if (ActivityCompat.checkSelfPermission(GlobalData.getInstance().context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // backgroundHandler is null right after close(), so the device callbacks run on
                // the calling thread's looper.
                cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
            } else {
                // No device callback will come to return the permit.
                cameraOpenCloseLock.release();
                // The toast is posted through the global handler so it is shown on that handler's
                // thread.
                GlobalData.getInstance().handler.post(new PermissionDeniedToast());
            }
        }
    }

    /**
     * Skipped when both range bounds are equal, such as [0, 0]. The value is passed
     * unchecked, so it must lie within the range. AE is switched on because compensation only
     * applies under auto exposure.
     */
    @Override
    public final void setExposureCompensation(int value) {
        if (requestBuilder != null && getMaxExposureCompensation() != getMinExposureCompensation()) {
            try {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                if (captureSession != null) {
                    // Applied at once when a session exists; otherwise onConfigured picks it up
                    // from the builder.
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                }
            } catch (Exception e) {
                Log.errorWithThrowable("Camera2Container", "CameraContainer2: setExposureCompensation error", e);
            }
        }
    }

    /**
     * Unsupported modes are logged and leave the builder untouched; supported ones are written and
     * resent if a session exists.
     */
    @Override
    public final void setFocusMode(FocusMode focusMode) {
        if (requestBuilder == null) return;

        if (!isFocusModeSupported(focusMode)) {
            Log.error("Camera2Container", "Error setFocusMode - unsupported mode: " + focusMode.name());
            return;
        }

        try {
            switch (focusMode) {
                case infinity:
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    // AF is turned off and LENS_FOCUS_DISTANCE, in diopters, is set to 0, which is
                    // infinity. Nothing is set unless the minimum focus distance and the focal
                    // lengths both exist and the largest of them is above 0.
                    float[] fls = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    Float minFocusDist = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    if (minFocusDist != null && fls != null) {
                        // The running maximum starts at the minimum focus distance. For example,
                        // 10.0 diopters with focal lengths [4.2] gives 10, and 0 with [4.2] gives
                        // 4.2; either is above 0, so the distance is set.
                        float maxFocalLength = minFocusDist;
                        for (float fl : fls) {
                            if (fl > maxFocalLength) {
                                maxFocalLength = fl;
                            }
                        }

                        if (maxFocalLength > 0) {
                            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                        }
                    }

                    if (captureSession != null) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                    }
                    break;
                case auto:
                    // During an active scan nothing is changed or resent; lastAfState comes from
                    // the capture callback.
                    if (lastAfState != null && lastAfState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN)
                        break;

                    // This decision must match the one in isFocusModeSupported, or the support
                    // check would approve a different AF mode than the one set here.
                    boolean isCameraAutoSupported = false;
                    if (isHardwareLevelSupported()) {
                        isCameraAutoSupported = true;
                    } else {
                        float minFocus = 0;
                        if (cameraId != null) {
                            Float temp = null;
                            try {
                                temp = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                            } catch (Exception exception) {
                                android.util.Log.e("Camera2Container", "isHardwareLevelSupported Error", exception);
                            }

                            if (temp != null) {
                                minFocus = temp;
                            }
                        }

                        if (minFocus > 0) {
                            isCameraAutoSupported = true;
                        }
                    }

                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, isCameraAutoSupported ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    if (captureSession != null) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                    }
                    break;
            }

        } catch (Throwable e) {
            Log.errorWithThrowable("Camera2Container", "Error setFocusMode", e);
        }
    }

    /**
     * Maps a touch point from view coordinates into a 20 x 20 AF region in preview coordinates,
     * swapping axes between view and preview. It then sends one capture with an AF start trigger.
     * With no view or event, it reverts to the settings focus and sends a zero-weight region.
     */
    @Override
    public final void onTouchFocus(View view, MotionEvent motionEvent) {
        List<Area> value = null;
        if (view != null && motionEvent != null) {
            double viewHeight = view.getHeight();
            double viewWidth = view.getWidth();
            double eventX = motionEvent.getX();
            double eventY = motionEvent.getY();
            double previewWidth = previewSize.getWidth();
            double previewHeight = previewSize.getHeight();

            // The scales pair preview width with view height and preview height with view width.
            // Example: view 1080 x 2160 and preview 1920 x 1080 give 0.889 and 1.0, so the first
            // branch runs with xOffset = (1080 - 960) / 2 = 60.
            double widthScale = previewWidth / viewHeight;
            double heightScale = previewHeight / viewWidth;
            double xOffset = 0;
            double yOffset = 0;
            if (widthScale < heightScale) {
                double mult = widthScale;
                // preview is to big width
                xOffset = (previewHeight - (viewWidth * mult)) / 2.0;
                eventX *= mult;
                eventY *= mult;
            } else {
                double mult = heightScale;
                // preview is to big height
                yOffset = (previewWidth - (viewHeight * mult)) / 2.0;
                eventX *= mult;
                eventY *= mult;
            }

            // Continuing that example, a touch at (540, 1080) scales to (480, 960), giving x =
            // 1080 - 540 = 540 and y = 960. The rect is then (950, 530, 970, 550).
            double x = previewHeight - (eventX + xOffset);
            double y = eventY + yOffset;
            // Half the side of the square region. The clamps below keep y within [10, previewWidth
            // - 10] and x within [10, previewHeight - 10], so the rect stays inside the preview.
            final int FOCUS_AREA_SIZE = 10;

            // keep the focus area inside the preview bounds
            if (y < FOCUS_AREA_SIZE) {
                y = FOCUS_AREA_SIZE;
            } else if (y > previewWidth - FOCUS_AREA_SIZE) {
                y = previewWidth - FOCUS_AREA_SIZE;
            }
            if (x < FOCUS_AREA_SIZE) {
                x = FOCUS_AREA_SIZE;
            } else if (x > previewHeight - FOCUS_AREA_SIZE) {
                x = previewHeight - FOCUS_AREA_SIZE;
            }

            // place the rect at the center of the current position
            Rect rect = new Rect(
                    (int) y - FOCUS_AREA_SIZE,
                    (int) x - FOCUS_AREA_SIZE,
                    (int) y + FOCUS_AREA_SIZE,
                    (int) x + FOCUS_AREA_SIZE);

            // 1000 is the highest weight a MeteringRectangle allows.
            final int defaultWeight = 1000;
            value = new ArrayList<>(1);
            value.add(new Area(rect, defaultWeight));
            // Auto focus mode is set before the trigger is sent, unless a scan is already active.
            setFocusMode(FocusMode.auto);
        } else {
            applySettingsFocus();
        }

        try {
            MeteringRectangle[] meteringRectangles;
            if (value != null && !value.isEmpty()) {
                int focusRectCount = value.size();
                meteringRectangles = new MeteringRectangle[focusRectCount];
                for (int i = 0; i < focusRectCount; i++) {
                    Area area = value.get(i);
                    meteringRectangles[i] = new MeteringRectangle(area.rect, area.weight);
                }
            } else {
                // A weight of 0 tells the camera to ignore the region, which leaves the focus area
                // to the camera.
                meteringRectangles = new MeteringRectangle[]{new MeteringRectangle(0, 0, 0, 0, 0)};
            }

            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
            // The start trigger goes out in a single capture, not the repeating request.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            if (captureSession != null)
                captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);

            // Cleared so that later setRepeatingRequest calls do not restart the AF scan on every
            // frame.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
        } catch (Exception e) {
            Log.errorWithThrowable("Camera2Container", "CameraContainer2: setFocusAreas(List<Area> value) error", e);
        }
    }

    /**
     * Reads what the builder holds, not what the device reported; returns 0 before the first open
     * or when the key is unset.
     */
    @Override
    public final int getExposureCompensation() {
        if (requestBuilder == null) {
            return 0;
        } else {
            Integer exposureCompensation = requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            return exposureCompensation != null ? exposureCompensation : 0;
        }
    }

    /**
     * Example: active array 4000 x 3000 and max digital zoom 4 make getMaxZoom 40, the
     * smallest crop 100 x 75 and the margins 3900 and 2925. At step 1, x = 39 and y = 29. Clearing
     * the two low bits gives 36 and 28, so the crop is (36, 28, 3964, 2972). Step is truncated to
     * an int. Only the builder changes; a later setRepeatingRequest applies it.
     */
    public final void setZoom(float step) {
        float maxZoom = getMaxZoom();
        // The crop is expressed in active-array coordinates, so it is built from this rect's width
        // and height.
        Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        int hCroppedWidth = (int) (rect.width() / maxZoom);
        int hCroppedHeight = (int) (rect.height() / maxZoom);

        int leftCrop = (rect.width() - hCroppedWidth);
        int topCrop = (rect.height() - hCroppedHeight);

        // leftCrop / 100 is integer division, so each whole step moves the crop by the same number
        // of pixels.
        int x = (leftCrop / 100) * (int) step;
        int y = (topCrop / 100) * (int) step;
        x = x - (x & 3); //remove last two bits
        y = y - (y & 3);

        // The same x and y are removed from both sides, which keeps the crop centred on the array.
        final Rect cropZone = new Rect(x, y, rect.width() - x, rect.height() - y);
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropZone);
    }

    public final void setWhiteBalance(WhiteBalanceMode whiteBalanceMode) {

        // A null mode or a missing builder does nothing; enum values without a Camera2 match fall
        // to -1 and are logged.
        if (requestBuilder != null && whiteBalanceMode != null) {
            int type;
            switch (whiteBalanceMode) {
                case auto:
                    type = CameraMetadata.CONTROL_AWB_MODE_AUTO;
                    break;
                case incandescent:
                    type = CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
                    break;
                case fluorescent:
                    type = CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
                    break;
                case warm_fluorescent:
                    type = CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                    break;
                case daylight:
                    type = CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
                    break;
                case cloudy_daylight:
                    type = CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                    break;
                case twilight:
                    type = CameraMetadata.CONTROL_AWB_MODE_TWILIGHT;
                    break;
                case shade:
                    type = CameraMetadata.CONTROL_AWB_MODE_SHADE;
                    break;
                default:
                    type = -1;
            }

            if (type >= 0) {
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, type);
                    if (null != captureSession) {
                        // Applied at once when a session exists; otherwise the builder keeps it
                        // until onConfigured.
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                    }
                } catch (Exception e) {
                    Log.errorWithThrowable("Camera2Container", "CameraContainer2: setWhiteBalance error", e);
                }
            } else {
                Log.error("Camera2Container", "CameraContainer2: setWhiteBalance error - mode not found:" + whiteBalanceMode.name());
            }
        }
    }

    /**
     * A linear search of EDGE_AVAILABLE_EDGE_MODES; it returns false when the characteristics or
     * the list are missing.
     */
    public final boolean isEdgeModeSupported(int mode) {
        boolean result = false;
        if (cameraCharacteristics == null) {
            return false;
        } else {
            int[] camResult = this.cameraCharacteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
            if (camResult != null) {
                for (int i = 0; i < camResult.length && !result; i++) {
                    if (mode == camResult[i]) {
                        result = true;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Posted on the global handler by the capture callback with 1 s or 5 s delays; removed in
     * close() and onConfigured.
     */
    public final Runnable focusResetRunnable = new FocusResetRunnable();

    /**
     * Needs a session, a builder and a background handler, and does nothing if any is missing. The
     * AF regions already in the builder are reused.
     */
    public final void runAutoFocus() {
        if (captureSession != null && requestBuilder != null && backgroundHandler != null) {
            try {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                // The request is built while holding START, and the builder is cleared before it
                // is sent. Only this one-shot request carries the trigger, and the repeating
                // request stays free of it.
                CaptureRequest captureRequest = requestBuilder.build();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                captureSession.capture(captureRequest, captureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Prefers the first back-facing camera and otherwise falls back to the first id. If the id
     * list is empty or lookup fails, the error is logged and the earlier cameraId is kept.
     */
    public final void selectCamera() {
        try {
            String tempCameraId = cameraManager.getCameraIdList()[0];
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                    tempCameraId = cameraId;
                    break;
                }
            }

            this.cameraId = tempCameraId;
            this.cameraCharacteristics = cameraManager.getCameraCharacteristics(tempCameraId);
        } catch (Exception e) {
            Log.errorWithThrowable("Camera2Container", "selectCameraAndPreviewSize error", e);
        }

        // Runs after the try whether or not a camera was found.
        com.brilanex.app_sdk.utils.Size res = chooseSize(null);
        this.previewSize = new Size(res.mWidth, res.mHeight);
    }

    /**
     * Example: a max digital zoom of 4.0 gives 40. A missing value or any exception gives 1, and
     * results below 1 are raised to 1.
     */
    @Override
    public final float getMaxZoom() {
        float result = 1f;
        try {
            result = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10;
            if (result < 1) {
                result = 1f;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns 0 without a camera or range. With getMaxExposureCompensation it forms the bound that
     * setExposureCompensation uses to tell whether compensation exists.
     */
    @Override
    public final int getMinExposureCompensation() {
        if (cameraId == null) {
            return 0;
        } else {
            int result = 0;
            try {
                Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                if (range != null) {
                    result = range.getLower();
                }
            } catch (Exception e) {
                Log.errorWithThrowable("Camera2Container", "getMinExposureCompensation error", e);
            }

            return result;
        }
    }

    /**
     * Returns 0 without a camera or range; equal min and max, such as [0, 0], make
     * setExposureCompensation do nothing.
     */
    @Override
    public final int getMaxExposureCompensation() {
        if (cameraId == null) {
            return 0;
        } else {
            int result = 0;
            try {
                Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                if (range != null) {
                    result = range.getUpper();
                }
            } catch (Exception e) {
                Log.errorWithThrowable("Camera2Container", "getMaxExposureCompensation error", e);
            }

            return result;
        }
    }

    /**
     * Converts the SurfaceTexture output sizes into the SDK Size type; any failure, such as a
     * missing map, gives an empty array.
     */
    @Override
    public final com.brilanex.app_sdk.utils.Size[] getPreviewSizes() {
        com.brilanex.app_sdk.utils.Size[] result;
        try {
            StreamConfigurationMap map = this.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

            result = new com.brilanex.app_sdk.utils.Size[sizes.length];

            for (int i = 0; i < result.length; i++) {
                result[i] = new com.brilanex.app_sdk.utils.Size(sizes[i].getWidth(), sizes[i].getHeight());
            }

        } catch (Exception e) {
            Log.error("Camera2Container", e.getMessage());
            result = new com.brilanex.app_sdk.utils.Size[0];
        }

        return result;
    }

    /**
     * Also true when the camera lists only CONTINUOUS_PICTURE, since auto maps to that mode on
     * some hardware.
     */
    @Override
    public final boolean isAutoFocusSupported() {
        return isFocusModeSupported(FocusMode.auto);
    }

    /**
     * Checks only cameraId, not whether a device is open.
     */
    @Override
    public final boolean isCameraSelected() {
        if (cameraId == null) {
            Log.error("Camera2Container", "CameraContainer2: mSelectedCameraID == null");
            return false;
        }
        return true;
    }

    /**
     * 10 is the scaled value of a max digital zoom of 1.0, so a camera without digital zoom
     * reports false.
     */
    @Override
    public final boolean isZoomSupported() {
        return getMaxZoom() > 10.0f;
    }

    /**
     * Reads the mode from the builder; it is null with no builder, with no AWB mode set, or with
     * an AWB mode that has no enum value, such as OFF.
     */
    @Override
    public final WhiteBalanceMode getWhiteBalance() {
        if (requestBuilder == null) {
            return null;
        } else {

            WhiteBalanceMode result = null;
            Integer whiteBalance = requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
            if (whiteBalance != null) {
                switch (whiteBalance) {
                    case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                        result = WhiteBalanceMode.auto;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                        result = WhiteBalanceMode.incandescent;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                        result = WhiteBalanceMode.warm_fluorescent;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                        result = WhiteBalanceMode.fluorescent;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                        result = WhiteBalanceMode.daylight;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                        result = WhiteBalanceMode.cloudy_daylight;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT:
                        result = WhiteBalanceMode.twilight;
                        break;
                    case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                        result = WhiteBalanceMode.shade;
                        break;
                }
            }

            return result;
        }
    }

    /**
     * No null check here; isHardwareLevelSupported wraps this call in a try.
     */
    public final Integer getHardwareLevel() {
        return cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    /**
     * Compares raw level values. LEGACY (2) gives true, values below it, LIMITED (0) and FULL (1),
     * give false, and anything above, such as LEVEL_3 (3), gives true.
     */
    public final boolean isHardwareLevelSupported() {
        if (cameraId == null) {
            return false;
        } else {
            boolean supported = false;
            try {
                Integer deviceLevel = getHardwareLevel();
                if (deviceLevel != null) {
                    if (CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == deviceLevel) {
                        return true;
                    } else if (CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY > deviceLevel) {
                        return false;
                    }
                    supported = true;
                }
            } catch (Exception exception) {
                android.util.Log.e("Camera2Container", "isHardwareLevelSupported Error", exception);
            }

            return supported;
        }
    }

    /**
     * Handles partial and total results the same way; it runs on whichever handler the request was
     * sent with.
     */
    private class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public final void onCaptureProgressed(CameraCaptureSession camSession, CaptureRequest request, CaptureResult partialResult) {
            processResult(partialResult);
        }

        @Override
        public final void onCaptureCompleted(CameraCaptureSession camSession, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }

        private void processResult(CaptureResult result) {
            // The AF mode is read from the builder, not from the result, so a mode change is seen
            // before the camera reports it.
            final Integer focusMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            if (focusMode != null && focusMode != CameraMetadata.CONTROL_AF_MODE_OFF) {
                final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                final Handler handler = GlobalData.getInstance().handler;
                // Acts only when the state changes, so the same state repeated frame after frame
                // is ignored.
                if (afState != null && !afState.equals(lastAfState)) {//new status
                    switch (afState) {
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                            handler.removeCallbacks(focusResetRunnable);
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            handler.removeCallbacks(focusResetRunnable);
                            // A failed lock retries autofocus after 1 s.
                            handler.postDelayed(focusResetRunnable, 1000);
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED");
                            handler.removeCallbacks(focusResetRunnable);
                            // A successful lock re-runs autofocus after 5 s; any later state
                            // change cancels it first.
                            handler.postDelayed(focusResetRunnable, 5000);
                            break;
                        case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_INACTIVE");
                            handler.removeCallbacks(focusResetRunnable);
                            // Starts autofocus straight away, unless the state came from an active
                            // scan, which just ended.
                            if (lastAfState == null || lastAfState != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                                runAutoFocus();
                            }
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN");
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                            handler.removeCallbacks(focusResetRunnable);
                            android.util.Log.d("Camera2Container", "CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED");
                            break;
                    }
                }

                // Updated on every result, changed or not, and read by setFocusMode.
                lastAfState = afState;
            } else {
                // Reset while AF is off, so the first state after AF is turned back on counts as a
                // change.
                lastAfState = null;
            }
        }
    }

    /**
     * Runs runAutoFocus on the global handler's thread when the delay set by the capture callback
     * ends.
     */
    private class FocusResetRunnable implements Runnable {

        @Override
        public final void run() {
            runAutoFocus();
        }
    }
}
