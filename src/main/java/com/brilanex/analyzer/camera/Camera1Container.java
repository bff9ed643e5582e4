/*
 * Drives a device camera through the deprecated Camera API and feeds its preview into a GL
 * renderer. startPreview makes up to ten attempts. Each attempt closes any open camera, opens a
 * new one with openCamera and pushes stored settings through updateCameraParamsFromSettings. It
 * then sets the renderer rotation from the sensor orientation and queues a FrameReadyTask whose
 * callback attaches a SurfaceTexture to the camera. The parameters field caches the last
 * Camera.Parameters given to applyParameters, and the getters read that cache rather than the
 * device. A touch is mapped into the camera's area space and applied as both focus and metering
 * area.
 */
package com.brilanex.analyzer.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.gpu.FrameReadyTask;

import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.ImageRenderer;
import com.brilanex.analyzer.gpu.Rotation;
import app.marker.ResultCallback;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Area;
import com.brilanex.app_sdk.utils.Size;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class controls the camera through the {@link Camera} API:
 * - It chooses the preferred preview size.
 * - It applies the white balance, zoom, exposure and focus settings.
 */
public final class Camera1Container extends CameraContainer
{
    public static Camera1Container singleton;
    /**
     * Candidate preview sizes handed to chooseSize in openCamera; getPreviewSizes returns this
     * same array when no parameters are cached.
     */
    public final Size[] presetSizes = new Size[]{
        new Size(1920, 1080), new Size(1280, 960), new Size(1024, 768), new Size(960, 720)
    };
    /**
     * Last set passed to applyParameters, stored even if the device rejected it; a non-null value
     * is what isCameraSelected reports as a selected camera.
     */
    public Camera.Parameters parameters;
    /**
     * Null before openCamera and after close; updateCameraParamsFromSettings and close return
     * early on null.
     */
    public Camera camera;
    /**
     * openCamera writes the new camera into it without a null check, so it must be set before
     * startPreview runs.
     */
    public AutoFocusHandler focusController;

    /**
     * Any exception in an attempt is logged and followed by close before the next try. If the loop
     * ends with no camera, a toast is posted through the shared handler.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void startPreview(GPUImage gpuImage)
    {
        for (int attempt = 0; attempt < 10; attempt++)
        {
            try
            {
                // Releases a camera left open by an earlier call or a failed attempt before a new
                // one is opened.
                close();
                openCamera();

                // updateCameraParamsFromSettings() also pushes white balance, zoom, exposure and
                // sharpness to the open camera. It needs openCamera() to have run first. The flag
                // becomes true once that succeeds and stays true if it was already set.
                SettingsHelper.getInstance().refreshPending = CameraContainer.getInstance().updateCameraParamsFromSettings() || SettingsHelper.getInstance().refreshPending;
                // Runs after the settings push, so it acts on the camera opened in this attempt.
                applySettingsFocus();

                final GLSurfaceView mGLSurfaceView = gpuImage.surfaceView;
                final ImageRenderer renderer = gpuImage.renderer;
                // A missing surface view only skips the render mode; the renderer is still used
                // for rotation and the frame task below.
                if (mGLSurfaceView != null)
                {
                    mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }

                android.hardware.Camera.CameraInfo cInfo = new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(0, cInfo);
                // Orientation of the camera image in degrees, normalised to [0, 360).
                int rotationDegrees = (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? cInfo.orientation : cInfo.orientation + 360) % 360;
                Rotation rotation;
                // Only exact 90, 180 and 270 map to a rotation; 0 and any other value give NORMAL.
                switch (rotationDegrees)
                {
                    case 90:
                        rotation = Rotation.ROTATION_90;
                        break;
                    case 180:
                        rotation = Rotation.ROTATION_180;
                        break;
                    case 270:
                        rotation = Rotation.ROTATION_270;
                        break;
                    default:
                        rotation = Rotation.NORMAL;
                        break;
                }
                renderer.setRotation(rotation);

                // With a cache present these are the preview size openCamera set from chooseSize;
                // without one both are 0.
                final int w = isCameraSelected() ? parameters.getPreviewSize().width : 0;
                final int h = isCameraSelected() ? parameters.getPreviewSize().height : 0;
                // Exceptions from setPreviewTexture are logged here, so they never reach this
                // loop's catch or cause a retry.
                final ResultCallback<SurfaceTexture> cameraSurfaceTextureCallback =
                    new ResultCallback<SurfaceTexture>()
                    {
                        @Override
                        public void onResult(SurfaceTexture result, Throwable error)
                        {
                            try
                            {
                                camera.setPreviewTexture(result);

                            } catch (Exception e)
                            {
                                Log.errorWithThrowable("Camera1Container", "Failed to setPreviewTexture", e);
                            }
                        }

                    };
                final FrameReadyTask frameReadyTask = new FrameReadyTask(renderer, w, h, cameraSurfaceTextureCallback);
                // The renderer thread drains runQueue, so adds must hold its lock.
                synchronized (renderer.runQueue)
                {
                    renderer.runQueue.add(frameReadyTask);
                }
                // The preview is started right after queueing; the texture is attached only when
                // the queued task hands it to the callback above.
                camera.startPreview();
                // Setting attempt to 10 lets the attempt++ push it past the bound, so the loop ends
                // after the first attempt that reaches startPreview.
                attempt = 10;
            } catch (Exception e)
            {
                Log.errorWithThrowable("CameraInput", "can't init mCamera", e);
                close();
            }
        }
        if (camera == null)
        {
            GlobalData.getInstance().handler.post(new CameraUnavailableToast());
        }
    }


    /**
     * Reads a fresh Parameters from the device, edits it and applies it once at the end. It
     * returns false with no camera or when anything throws before applyParameters.
     */
    @Override
    public final boolean updateCameraParamsFromSettings()
    {
        if (camera == null)
        {
            return false;
        }
        boolean applied = false;
        try
        {
            // WB mode.
            final SettingsHelper ash = SettingsHelper.getInstance();
            final Camera.Parameters params = this.camera.getParameters();
            if (params == null)
            {
                throw new Exception("camera.getParameters() returned null");
            }

            final WhiteBalanceMode wbFromCsdk = getWhiteBalance();
            final WhiteBalanceMode wbFormSettings = ash.getWhiteBalanceMode();
            // getWhiteBalance reads the cached parameters, not params; when it yields null (no
            // cache or an unrecognised mode) the stored mode is not written.
            if (wbFromCsdk != null && wbFromCsdk != wbFormSettings)
            {
                applyWhiteBalance(params, wbFormSettings);
            }

            // Zoom lvl.
            if (params.isZoomSupported())
            {
                int currentZoom = params.getZoom();

                String key;
                float defaultVal;
                // The C2 setting picks both the preference key and the default zoom: C2 gives
                // "c2_camera_zoom" and 1, otherwise "camera_zoom" and 8.
                if (ash.isC2ApiEnabled())
                {
                    key = "c2_camera_zoom";
                    defaultVal = 1f;
                } else
                {
                    key = "camera_zoom";
                    defaultVal = 8f;
                }
                try
                {
                    // A stored zoom is used only if it does not exceed getMaxZoom(), the max
                    // zoom index. Otherwise the default is used and written back. Example: stored
                    // 12, max 10, non-C2 → 8 is used and saved. A parse failure silently keeps the
                    // default.
                    final float pref = Float.parseFloat(ash.getSdkPrefs().getString(key, "" + defaultVal));
                    // getMaxZoom reads the cache and returns 0 when zoom is unsupported there, so
                    // any positive stored value then fails and the default is saved instead.
                    if (pref <= CameraContainer.getInstance().getMaxZoom())
                    {
                        defaultVal = pref;
                    } else
                    {
                        ash.setCameraZoom(defaultVal);
                    }
                } catch (Exception ignored)
                {
                }
                // The cast truncates, so a stored 3.7 becomes zoom index 3.
                int i = (int) defaultVal;

                // Second clamp against this device's own maximum. Example: non-C2 default 8 with
                // getMaxZoom 5 gives 5, which is also saved.
                if (i > params.getMaxZoom())
                {
                    i = params.getMaxZoom();
                    ash.setCameraZoom(i);
                }
                // setZoom is only called when the index differs from the device's current one.
                if (currentZoom != i)
                {
                    params.setZoom(i);
                }
            }
            // Exposure.
            if (ash.exposureCompensationType == R.string.disabled_capital)
            {
                params.setExposureCompensation(0);
            }
            ash.isC2ApiEnabled();
            // Sharpness: lowered to the minimum the device reports.
            if (ash.getSdkPrefs().getBoolean("set_sharpness_to_minimum", true))
            {
                String minSharpness = params.get("min-sharpness");
                if (minSharpness == null)
                {
                    //noinspection SpellCheckingInspection
                    minSharpness = params.get("sharpness-min");
                }
                if (minSharpness == null)
                {
                    minSharpness = "0";
                }
                params.set("sharpness", minSharpness);
            }
            // FINALLY set the parameters !
            applyParameters(params);
            // applyParameters drops any failure from setParameters, so true means the call was
            // reached, not that the device accepted every value.
            applied = true;
        } catch (Throwable e)
        {
            // Any throw before applyParameters means none of the changes to params reach the camera.
            e.printStackTrace();
        }
        return applied;
    }

    /**
     * Opens the first back-facing camera, else id 0. A getCameraInfo failure stops the scan. With
     * no cameras, camera stays null and getParameters throws; setImage catches this.
     */
    @SuppressWarnings("deprecation")
    public final void openCamera()
    {
        int cNum = Camera.getNumberOfCameras();
        int i = 0;
        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera camFound = null;
        while (i < cNum)
        {
            try
            {
                android.hardware.Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    camFound = Camera.open(i);
                    break;
                }
            } catch (Exception ex)
            {
                break;
            }
            i++;
        }
        if (camFound == null && cNum > 0)
        {
            camFound = Camera.open(0);
        }
        camera = camFound;

        // The chosen preset is written and cached through applyParameters, so parameters already
        // holds it when startPreview reads the width and height.
        Camera.Parameters tempParam = camera.getParameters();
        Size previewSize = chooseSize(presetSizes);
        tempParam.setPreviewSize(previewSize.mWidth, previewSize.mHeight);

        applyParameters(tempParam);
        focusController.camera = camera;
    }

    @Override
    public final void setFocusMode(FocusMode mode)
    {
        // Without a focus controller the request is dropped. Otherwise a FocusResetTask carrying a
        // result-ignoring callback is posted on its handler with a 100 ms delay.
        if (focusController != null)
        {
            focusController.globalData.handler.postDelayed(new FocusResetTask(focusController, mode, new BooleanCallback()), 100);
        }
    }


    /**
     * Null view or event falls back to settings focus and clears the areas by passing null lists.
     * Otherwise a 100-unit square around the touch is built in the camera's -1000..1000 area
     * space.
     */
    @Override
    public final void onTouchFocus(View v, MotionEvent event)
    {
        ArrayList<Area> fAreas = null;
        if ((v == null) || (event == null))
        {
            applySettingsFocus();
        } else
        {
            fAreas = new ArrayList<>(1);
            double x = event.getX();
            double y = event.getY();

            double fWidth = v.getWidth();
            double fHeight = v.getHeight();

            // ux is measured from the right edge and uy from the top, each scaled to 0..2000.
            // Example: view 1000×2000, touch (250, 500) gives ux = 750/1000·2000 = 1500 and uy =
            // 500.
            double ux = (fWidth - x) / fWidth * 2000;
            double uy = y / fHeight * 2000;

            // Clamping to 50..1950 keeps the square inside -1000..1000. Example: uy 1950 gives
            // right = 950 + 50 = 1000.
            if (uy < 50)
            {
                uy = 50;
            } else if (uy > 1950)
            {
                uy = 1950;
            }
            if (ux < 50)
            {
                ux = 50;
            } else if (ux > 1950)
            {
                ux = 1950;
            }
            // The axes are swapped: rect x comes from uy and rect y from ux. Continuing the
            // example: left -550, top 450, right -450, bottom 550.
            Rect rect = new Rect((int) (uy - 1000) - 50, (int) (ux - 1000) - 50,
                                  (int) (uy - 1000) + 50, (int) (ux - 1000) + 50);

            // 1000 is the largest weight Camera.Area accepts.
            fAreas.add(new Area(rect, 1000));
            // Auto mode is set through setFocusMode, so it takes effect only after the 100 ms
            // delayed task runs.
            setFocusMode(FocusMode.auto);
        }
        if (isCameraSelected())
        {
            ArrayList<Camera.Area> focusAreas = null;
            if (fAreas != null)
            {
                focusAreas = new ArrayList<>(fAreas.size());
                for (Area area : fAreas)
                {
                    focusAreas.add(new Camera.Area(area.rect, area.weight));
                }
            }
            // A null list lets the camera choose its own focus areas; the cached parameters object
            // is edited in place and reapplied.
            parameters.setFocusAreas(focusAreas);
            applyParameters(parameters);
        }
        // The same rectangles serve as metering areas, applied in a second setParameters call.
        if (isCameraSelected())
        {
            ArrayList<Camera.Area> meteringAreas = null;
            if (fAreas != null)
            {
                meteringAreas = new ArrayList<>(fAreas.size());
                for (Area area : fAreas)
                {
                    meteringAreas.add(new Camera.Area(area.rect, area.weight));
                }
            }
            parameters.setMeteringAreas(meteringAreas);
            applyParameters(parameters);
        }
    }


    /**
     * Only edits the given params; the caller must apply them. A null or unmapped mode leaves
     * params untouched.
     */
    public static void applyWhiteBalance(Camera.Parameters params, WhiteBalanceMode wb)
    {
        if (wb == null)
        {
            return;
        }
        String parameterName;
        switch (wb)
        {
            case auto:
                parameterName = Camera.Parameters.WHITE_BALANCE_AUTO;
                break;
            case shade:
                parameterName = Camera.Parameters.WHITE_BALANCE_SHADE;
                break;
            case daylight:
                parameterName = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
                break;
            case fluorescent:
                parameterName = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
                break;
            case incandescent:
                parameterName = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
                break;
            case twilight:
                parameterName = Camera.Parameters.WHITE_BALANCE_TWILIGHT;
                break;
            case warm_fluorescent:
                parameterName = Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
                break;
            case cloudy_daylight:
                parameterName = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
                break;
            default:
                return;
        }
        params.setWhiteBalance(parameterName);
    }

    /**
     * Reads the cached value, not the device; 0 is returned both with no cache and for a real
     * zero.
     */
    @Override
    public final int getExposureCompensation()
    {
        int result = 0;
        if (isCameraSelected())
        {
            result = parameters.getExposureCompensation();
        }
        return result;
    }

    /**
     * No cache means nothing is set; otherwise the cached object is changed and pushed to the
     * device.
     */
    @Override
    public final void setExposureCompensation(int value)
    {
        if (!isCameraSelected())
        {
            return;
        }
        parameters.setExposureCompensation(value);
        applyParameters(parameters);
    }


    /**
     * Caches params even with no camera or when setParameters throws, so later getters can report
     * values the device rejected.
     */
    public final void applyParameters(Camera.Parameters params)
    {
        parameters = params;
        if (camera != null)
        {
            try
            {
                camera.setParameters(parameters);
            } catch (Throwable ignored)
            {
            }
        }
    }

    @Override
    public final int getMaxExposureCompensation()
    {
        return isCameraSelected() ? parameters.getMaxExposureCompensation() : 0;
    }

    /**
     * The value is the largest zoom index, not a magnification ratio; 0 when no cache or no zoom
     * support.
     */
    @Override
    public final float getMaxZoom()
    {
        return isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    @Override
    public final int getMinExposureCompensation()
    {
        int result = 0;
        if (isCameraSelected())
        {
            result = parameters.getMinExposureCompensation();
        }
        return result;
    }

    /**
     * Copies each supported preview size into a Size; with no cache the presetSizes array itself
     * is returned.
     */
    @Override
    public final Size[] getPreviewSizes()
    {
        Size[] sizes;
        if (isCameraSelected())
        {
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            sizes = new Size[previewSizes.size()];
            for (int i = 0; i < sizes.length; i++)
            {
                sizes[i] = new Size(previewSizes.get(i).width, previewSizes.get(i).height);
            }
        } else
        {
            sizes = presetSizes;
        }
        return sizes;
    }

    /**
     * A white balance string outside the eight cases leaves the result null.
     */
    @Override
    public final WhiteBalanceMode getWhiteBalance(){
        WhiteBalanceMode mode = null;
        if(isCameraSelected() && parameters.getWhiteBalance() != null) {
            String param;
            param = parameters.getWhiteBalance();
            switch (param) {
                case Camera.Parameters.WHITE_BALANCE_AUTO:
                    mode = WhiteBalanceMode.auto;
                    break;
                case Camera.Parameters.WHITE_BALANCE_SHADE:
                    mode = WhiteBalanceMode.shade;
                    break;
                case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                    mode = WhiteBalanceMode.daylight;
                    break;
                case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                    mode = WhiteBalanceMode.fluorescent;
                    break;
                case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                    mode = WhiteBalanceMode.incandescent;
                    break;
                case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                    mode = WhiteBalanceMode.cloudy_daylight;
                    break;
                case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                    mode = WhiteBalanceMode.twilight;
                    break;
                case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                    mode = WhiteBalanceMode.warm_fluorescent;
                    break;
            }
        }
        return mode;
    }

    /**
     * Only FOCUS_MODE_AUTO counts; a null mode list also gives false.
     */
    @Override
    public final boolean isAutoFocusSupported()
    {
        boolean supported = false;
        if (!isCameraSelected())
        {
            return supported;
        }
        List<String> modes = parameters.getSupportedFocusModes();
        if ((modes != null) && (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)))
        {
            supported = true;
        }
        return supported;
    }

    /**
     * True once any parameters were applied; close does not clear the cache.
     */
    @Override
    public final boolean isCameraSelected()
    {
        return parameters != null;
    }

    @Override
    public final boolean isZoomSupported()
    {
        boolean result = false;
        if (isCameraSelected() && parameters.isZoomSupported())
        {
            result = true;
        }
        return result;
    }


    /**
     * Drops the preview callback, stops the preview and releases, each in its own try so one
     * failure does not skip the later steps. Errors whose message mentions "release()" are not
     * logged, and camera is nulled in every case.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void close()
    {
        if (camera == null)
        {
            return;
        }
        try
        {
            camera.setPreviewCallback(null);
        } catch (Exception e)
        {
            if (e.getMessage() == null || !e.getMessage().contains("release()"))
            {
                Log.errorWithThrowable("Camera1Container", "CameraContainer.releaseCamera()", e);
            }
        }
        try
        {
            camera.stopPreview();
        } catch (Exception e)
        {
            if (e.getMessage() == null || !e.getMessage().contains("release()"))
            {
                Log.errorWithThrowable("Camera1Container", "CameraContainer.releaseCamera()", e);
            }
        }
        try
        {
            camera.release();
        } catch (Exception e)
        {
            if (e.getMessage() == null || !e.getMessage().contains("release()"))
            {
                Log.errorWithThrowable("Camera1Container", "CameraContainer.releaseCamera()", e);
            }
        }
        camera = null;
    }


    /**
     * Reads the cache without an isCameraSelected check. The raw list holds only infinity and
     * auto, in FocusMode declaration order, and each appears only if the device lists it.
     */
    public final LinkedList getSupportedFocusModes()
    {
        List<String> modes = parameters.getSupportedFocusModes();
        LinkedList<FocusMode> supportedFocusLinkedList = new LinkedList<>();
        if (modes == null)
        {
            return supportedFocusLinkedList;
        }
        for (FocusMode focusMode : FocusMode.values())
        {
            switch (focusMode)
            {
                case infinity:
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                    {
                        supportedFocusLinkedList.add(focusMode);
                    }
                    break;
                case auto:
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    {
                        supportedFocusLinkedList.add(focusMode);
                    }
                    break;
                default:
                    break;
            }
        }
        return supportedFocusLinkedList;
    }

    /**
     * Posted by startPreview through the shared handler when every attempt leaves the camera null.
     */
    public static final class CameraUnavailableToast implements Runnable
    {
        @Override
        public final void run()
        {
            Toast.makeText(GlobalData.getInstance().context, "Error: Camera is not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Discards both result and error; setFocusMode passes it to each FocusResetTask.
     */
    public static final class BooleanCallback implements ResultCallback<Boolean>
    {
        @Override
        public final void onResult(Boolean result, Throwable error)
        {
        }
    }
}
