/*
 * Runs the live camera scan screen. Camera frames go through a GPU renderer, which reads back a
 * region of the requested size around a center point and passes its RGBA pixels to processFrame.
 * For each frame, processFrame copies the pixels, runs the native connector on them, can also look
 * for QR codes or barcodes, and records timings in a FrameState. The frame is then drawn to the
 * cropped preview surface, and it is saved when a capture is armed. takePicture arms a one-shot
 * callback, which the next frame that passes shouldSaveFrame uses up. onResume and onPause drive
 * startCamera and stopCamera, which pair up through isCameraStarted.
 */
package com.brilanex.app_sdk.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.Camera1Container;
import com.brilanex.analyzer.camera.Camera2Container;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.analyzer.gpu.GPUImage;
import com.brilanex.analyzer.gpu.ImageRenderer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.BarcodeAnalyzer;
import com.brilanex.app_sdk.utils.BitmapUtils;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;
import app.state.FrameState;
import app.marker.ResultCallback;
import app.gpu.ColorMatrixFilter;
import app.ui.DialogFactory;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CameraScanActivity extends ScannerActivityBase {
    /**
     * Shared native connector: updateDetectParams sends it the detection parameters and
     * processFrame runs analysis through it.
     */
    private JniConnector mJniConnector = JniConnector.getInstance();
    private GPUImage mGPUImage;
    /**
     * Points at the renderer's pixel buffer for the current frame; it is not a copy.
     */
    private ByteBuffer mBuffer = null;
    /**
     * Reusable direct buffer that holds a copy of each frame's pixels; it is reallocated only when
     * the frame buffer's capacity changes.
     */
    private ByteBuffer mInputCopyBuffer = null;
    /**
     * Makes sure the permission prompt is shown at most once per instance, so a denial is not
     * followed by a new prompt on every resume.
     */
    private boolean mPermissionRequested = false;
    /**
     * Set for a limited time after a non-empty core log (see handleLog) and copied into each
     * FrameState; cleared on resume and by the delayed reset.
     */
    private boolean mShouldFixateExposure;
    private BarcodeAnalyzer mBarcodeAnalyzer;
    private boolean mQRcodeScannerEnabled;
    private boolean mBarcodeScannerEnabled;


    /**
     * Seeds the scanner flags from settings; updateBarcodeAnalyzer reads them again whenever the
     * view is created or settings are refreshed.
     */
    public CameraScanActivity() {
        mQRcodeScannerEnabled = mSettingsHelper.isQrCodeEnabled();
        mBarcodeScannerEnabled = mSettingsHelper.isBarcodeScannerEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without OpenGL ES 2.0 no GPU pipeline is built. The surface view is detached and nulled,
        // and onResume then shows an error dialog and closes the screen.
        if (isSupported()) {
            updateBarcodeAnalyzer();
            initGPUImage();
        } else {
            //remove surfaceView from parent
            ((ViewGroup) mSurfaceView.getParent()).removeView(mSurfaceView);
            mSurfaceView = null;
        }

        //return root view
        return mRootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        //check if device is supported
        if (!isSupported()) {
            //show msg and exit
            DialogFactory.getInstance().createMessageDialog(getAppActivity(),
                    getString(R.string.unsupported_device_or_android_version),
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(Void result, Throwable failure) {
                            finish();
                        }
                    }).show();

            return;
        }

        // Clears any exposure hold carried over from before the pause.
        mShouldFixateExposure = false;

        //start camera
        if (!permissionsGranted()) {
            // Permissions are requested once; if they are still missing on a later resume, the
            // camera simply stays off.
            if (!mPermissionRequested) {
                mPermissionRequested = true;
                requestPermissions(mPermissions, 1);
            }
        } else {
            // With a camera selected, settings are reloaded only when the active camera API
            // differs from the C2 setting; otherwise they are always reloaded before starting.
            if (CameraContainer.getInstance().isCameraSelected()) {
                // reload the settings when the active camera API does not match the setting
                SettingsHelper settingsHelper = SettingsHelper.getInstance();
                if ((CameraContainer.instance instanceof Camera1Container && settingsHelper.isC2ApiEnabled()) ||
                        (CameraContainer.instance instanceof Camera2Container && !settingsHelper.isC2ApiEnabled())) {
                    SettingsHelper.getInstance().initialize();
                }
            } else {
                SettingsHelper.getInstance().initialize();
            }

            startCamera();
        }
    }

    @Override
    public void onPause() {
        // Stops the camera first so no more frames arrive, then drops any pending capture request
        // without calling its listener. The shoot button, disabled by takePicture, is enabled
        // again.
        stopCamera();
        saveFrame(null);
        mShootBtn.setEnabled(true);
        super.onPause();
    }

    @Override
    public void takePicture(ResultCallback<ArrayList<File>> frameSaveListener) {
        // Without a pictures directory the listener fails at once and no capture is armed.
        if (mGlobalData.getAppPicturesDir() == null) {
            frameSaveListener.onResult(null, new Exception("SDCard is not accessible"));
        } else {
            // The button stays disabled while a capture is pending, so a second request cannot
            // replace the first callback.
            mShootBtn.setEnabled(false);
            // Only arms the capture; the next processed frame that passes shouldSaveFrame is the
            // one saved (see drawOrSaveBitmaps).
            saveFrame(frameSaveListener);
        }
    }

    @Override
    public void refreshCameraSettings() {
        if (!permissionsGranted())
            return;

        updateDetectParams();
        updateBarcodeAnalyzer();
        SettingsHelper settingsHelper = SettingsHelper.getInstance();
        // The |= keeps refreshPending true once it is set, even when this update reports no
        // change.
        settingsHelper.refreshPending |= CameraContainer.getInstance().updateCameraParamsFromSettings();
        CameraContainer.getInstance().applySettingsFocus();
    }

    @Override
    public void setCropCenter(int centerX, int centerY) {
        if (mGPUImage != null) {
            Point center = new Point(centerX, centerY);
            ImageRenderer renderer = mGPUImage.renderer;
            // All crop fields and the read buffer are changed together while holding the lock on
            // the renderer's readListeners list.
            synchronized (renderer.readListeners) {
                renderer.centerPoint = center;
                renderer.readWidth = mReqWidth;
                renderer.readHeight = mReqHeight;
                renderer.readX = -1;
                renderer.readY = -1;

                // RGBA buffer of the cropped area
                int size = mReqHeight * mReqWidth * 4;
                // An existing buffer is kept while its size still matches and is replaced when the
                // crop size has changed.
                if (renderer.readBuffer != null && renderer.readBuffer.capacity() != size)
                    renderer.readBuffer = null;

                if (renderer.readBuffer == null)
                    renderer.readBuffer = ByteBuffer.allocateDirect(size);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void startCamera() {
        // Repeated calls while the camera is running do nothing, so onResume can call this freely.
        if (isCameraStarted)
            return;

        // Recovers from a failed or skipped initGPUImage, since startPreview would otherwise
        // receive null.
        if (mGPUImage == null) {
            Log.error(TAG, "startCamera() error: mGPUImage == null");
            initGPUImage();
        }

        if (!permissionsGranted())
            return;

        try {
            // The crop starts at the screen center at the requested size, which also sizes the
            // read buffer before any frame is read.
            setCropCenter(GlobalData.getInstance().getScreenWidth() / 2, GlobalData.getInstance().getScreenHeight() / 2);

            CameraContainer.getInstance().startPreview(mGPUImage);

            // Frames reach processFrame only after this listener is registered.
            mGPUImage.addReadListener(mProcessOnRGBAAvailable);

            boolean showFPS = mSettingsHelper.getBooleanPref(mSettingsHelper.displayFps, "Display_FPS");
            if (showFPS) {
                ImageRenderer renderer = mGPUImage.renderer;
                synchronized (renderer.frameListeners) {
                    renderer.frameListeners.add(mRunOnFPSChange);
                }
            }

            // Set only after every step has succeeded; after an exception the flag stays false, so
            // a later call tries again.
            isCameraStarted = true;
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "startCamera() error", e);
        }
    }

    public void stopCamera() {
        if (!isCameraStarted)
            return;

        // Removing the read listener stops frames being passed to processFrame, and removing the
        // frame listener stops FPS label updates.
        if (mGPUImage != null) {
            ImageRenderer renderer = mGPUImage.renderer;
            synchronized (renderer.frameListeners) {
                renderer.frameListeners.remove(mRunOnFPSChange);
            }
            mGPUImage.renderer.removeReadListener(mProcessOnRGBAAvailable);
        }

        CameraContainer cameraContainer = null;
        // The camera container is fetched and closed only while permissions are granted; otherwise
        // only the listeners are removed and the flag is reset.
        if (permissionsGranted()) cameraContainer = CameraContainer.getInstance();

        if (cameraContainer != null)
            cameraContainer.close();

        isCameraStarted = false;
    }

    public void updateDetectParams() {
        if (!permissionsGranted())
            return;

        // Defaults to 4 when the preference is absent; it is sent to the native connector together
        // with the thresholds.
        int probSize = mSettingsHelper.getIntPref("Prob_Size", 4);

        // Replaces the GPU filter with the active color matrix, so mGPUImage must already exist
        // when this runs.
        float[] floatMatrix = SettingsHelper.getInstance().colorMatrices.getActiveColorMatrix().getFloatMatrix();
        mGPUImage.setFilter(new ColorMatrixFilter(floatMatrix));

        // Layout: four values per channel, in the order dark threshold, bright threshold, minimum
        // range, maximum range. Red is at 0-3, green at 4-7 and blue at 8-11. With all defaults,
        // params[0..3] is 0.05, 1.4, 0.5, 0.5.
        float[] params = new float[12];

        SharedPreferences prefs = mSettingsHelper.getSdkPrefs();
        float DarkTh_R = PreferenceUtils.getFloatPreference(prefs, "Dark_Thresholds_Red", "0.05");
        float DarkTh_G = PreferenceUtils.getFloatPreference(prefs, "Dark_Thresholds_Green", "0.05");
        float DarkTh_B = PreferenceUtils.getFloatPreference(prefs, "Dark_Thresholds_Blue", "0.05");

        prefs = mSettingsHelper.getSdkPrefs();
        float BrightTh_R = PreferenceUtils.getFloatPreference(prefs, "Bright_Thresholds_Red", "1.4");
        float BrightTh_G = PreferenceUtils.getFloatPreference(prefs, "Bright_Thresholds_Green", "1.4");
        float BrightTh_B = PreferenceUtils.getFloatPreference(prefs, "Bright_Thresholds_Blue", "1.4");

        prefs = mSettingsHelper.getSdkPrefs();
        float MinRange_R = PreferenceUtils.getFloatPreference(prefs, "Color_Optimization_Min_Range_Red", "0.5");
        float MinRange_G = PreferenceUtils.getFloatPreference(prefs, "Color_Optimization_Min_Range_Green", "0.5");
        float MinRange_B = PreferenceUtils.getFloatPreference(prefs, "Color_Optimization_Min_Range_Blue", "0.5");

        prefs = mSettingsHelper.getSdkPrefs();
        float MaxRange_R = PreferenceUtils.getFloatPreference(prefs, "Color_Optimization_Max_Range_Red", "0.5");
        float MaxRange_G = PreferenceUtils.getFloatPreference(prefs, "Color_Optimization_Max_Range_Green", "0.5");
        float MaxRange_B = PreferenceUtils.getFloatPreference(prefs, "Color_Optimization_Max_Range_Blue", "0.5");

        params[0] = DarkTh_R;
        params[1] = BrightTh_R;
        params[2] = MinRange_R;
        params[3] = MaxRange_R;

        params[4] = DarkTh_G;
        params[5] = BrightTh_G;
        params[6] = MinRange_G;
        params[7] = MaxRange_G;

        params[8] = DarkTh_B;
        params[9] = BrightTh_B;
        params[10] = MinRange_B;
        params[11] = MaxRange_B;

        mJniConnector.setParams(params, probSize);
    }

    private boolean isSupported() {
        // The same check gates view setup in onCreateView and the early exit in onResume.
        return GPUImage.isGlEs2Supported(mGlobalData.context);
    }

    /**
     * Receives the renderer's RGBA read-back for each frame and hands it straight to processFrame.
     */
    private ImageRenderer.PixelsListener mProcessOnRGBAAvailable = new ImageRenderer.PixelsListener() {
        @Override
        public void onPixelsRead(ByteBuffer rgba) {
            processFrame(rgba);
        }

        @Override
        public void onFrameReady() {

        }
    };

    /**
     * Produces one FrameState per frame. startMillis comes from the renderer's last read,
     * analyzeStartMillis is taken after the pixels are copied, and endMillis after native and
     * barcode analysis but before logging, drawing and saving. When the native connector is
     * unavailable, the frame completes with a null state.
     */
    private void processFrame(ByteBuffer pixels) {
        if (mJniConnector.checkAvailable()) {
            FrameState frameState = new FrameState();

            frameState.startMillis = mGPUImage.renderer.lastReadTime;

            // Filled by the native analyzer; shouldSaveFrame checks index 32 to decide whether a
            // marker was detected.
            frameState.samples = new int[33];

            mBuffer = pixels;

            // A frame of a different size, for example after a crop change, forces a new copy
            // buffer.
            if (mInputCopyBuffer != null && mInputCopyBuffer.capacity() != mBuffer.capacity()) {
                mInputCopyBuffer = null;
            }

            if (mInputCopyBuffer == null)
                mInputCopyBuffer = ByteBuffer.allocateDirect(mBuffer.capacity());


            // clear resets position and limit, and the source is rewound so put copies the whole
            // frame. Afterwards both positions sit at the end, which is why both are rewound again
            // below.
            mInputCopyBuffer.clear();
            mBuffer.rewind();

            mInputCopyBuffer.put(mBuffer);

            frameState.analyzeStartMillis = Calendar.getInstance().getTimeInMillis();

            mBuffer.rewind();
            mInputCopyBuffer.rewind();

            // The copy is later shown and saved as the processed image, and mBuffer as the plain
            // frame.
            mJniConnector.analyze(mInputCopyBuffer, mBuffer, frameState.samples, mReqWidth, mReqHeight);

            // barcodeText and barcodeFormat are set only when QR or barcode scanning is enabled.
            if (mQRcodeScannerEnabled || mBarcodeScannerEnabled) {
                // Barcode detection runs on mBuffer after the native analysis.
                mBarcodeAnalyzer.analyze(mBuffer, mReqWidth, mReqHeight);

                frameState.barcodeText = mBarcodeAnalyzer.fetchLastResult();
                // Any format other than QR_CODE is reported as "Barcode".
                frameState.barcodeFormat = mBarcodeAnalyzer.lastFormat == Barcode.QR_CODE
                        ? "QR"
                        : "Barcode";
            }

            frameState.endMillis = Calendar.getInstance().getTimeInMillis();

            handleLog(frameState);

            drawOrSaveBitmaps(mBuffer, mInputCopyBuffer, frameState);

            onFrameProcessComplete(frameState, null);
        } else {
            Log.error(TAG, "JniConnector is not available");
            onFrameProcessComplete(null, null);
        }
    }

    /**
     * View mode 1 draws the plain frame and mode 2 the processed copy on the cropped preview
     * surface; any other mode draws nothing. A bitmap built for display is reused when saving, so
     * each buffer is converted at most once.
     */
    private void drawOrSaveBitmaps(ByteBuffer buffer, ByteBuffer pBuffer, FrameState frameState) {
        Bitmap bitmap = null;
        Bitmap bitmapProcessed = null;

        try {
            switch (mGpuEngineViewMode) {
                case 1:
                    bitmap = getBitmap(buffer, mReqWidth, mReqHeight);

                    Canvas canvas2 = mCroppedSurfaceView.getHolder().lockCanvas();
                    // With no canvas available, drawing is skipped for this frame, but the save
                    // step below still runs.
                    if (canvas2 == null)
                        break;

                    canvas2.drawBitmap(bitmap, 0, 0, null);

                    mCroppedSurfaceView.getHolder().unlockCanvasAndPost(canvas2);

                    break;
                case 2:
                    bitmapProcessed = getBitmap(pBuffer, mReqWidth, mReqHeight);

                    Canvas canvas = mCroppedSurfaceView.getHolder().lockCanvas();
                    if (canvas == null)
                        break;

                    canvas.drawBitmap(bitmapProcessed, 0, 0, null);

                    mCroppedSurfaceView.getHolder().unlockCanvasAndPost(canvas);

                    break;
                default:
                    bitmap = null;
                    bitmapProcessed = null;
                    break;
            }
        } catch (Exception ex) {
            Log.errorWithThrowable(TAG, "mDrawCroppedImageOnRGBAAvailable update error", ex);
        }

        // A save happens only when a capture is armed and the frame qualifies. saveFrame then
        // disarms it, so one request stores one frame.
        if (mSaveFrameCallback != null && shouldSaveFrame(frameState)) {

            if (bitmap == null)
                bitmap = getBitmap(buffer, mReqWidth, mReqHeight);

            // The processed bitmap is built only when the save_processed_frame preference asks for
            // it.
            Boolean saveProcessed = mSettingsHelper.getSdkPrefs().getBoolean("save_processed_frame", false);
            if (saveProcessed && bitmapProcessed == null)
                bitmapProcessed = getBitmap(pBuffer, mReqWidth, mReqHeight);

            saveFrame(frameState, bitmap, bitmapProcessed, "CPU");
        }
    }

    /**
     * Saves every frame by default. In capture-only-false-detection mode, a frame qualifies only
     * when a marker is detected and its cells, joined digit by digit, differ from the
     * green_log_marker preference; for example, cells {1,2,3} give "123". Otherwise, a positive
     * detection threshold requires a detected marker and a core log containing "fail-0" often
     * enough.
     */
    private boolean shouldSaveFrame(FrameState frameState) {
        boolean shouldSave = true;

        if (mSettingsHelper.captureOnlyFalseDetection) {
            shouldSave = false;
            boolean markerDetected = frameState.samples != null && frameState.samples[32] == 4;
            if (markerDetected) {
                String greenMarker = mSettingsHelper.getSdkPrefs().getString("green_log_marker", "123545326");
                int[] cells = MarkerInfo.create(frameState.samples, MarkerInfo.InputArrayType.Full4CVPs32bytes).cells;
                String lastDetectedMarker;
                if (cells == null) {
                    lastDetectedMarker = "";
                } else {
                    StringBuilder builder = new StringBuilder(cells.length);
                    for (int cell : cells)
                        builder.append(cell);
                    lastDetectedMarker = builder.toString();
                }
                shouldSave = !lastDetectedMarker.equals(greenMarker);
            }

        } else if (mSettingsHelper.captureDetectionThreshold > 0) {
            shouldSave = false;
            boolean markerDetected = frameState.samples != null && frameState.samples[32] == 4;

            if (markerDetected) {
                String log = frameState.coreLog;
                if (log != null) {
                    // split drops trailing empty strings: "a fail-0 b fail-0 c" yields 3 parts and
                    // passes a threshold of 2, while "xfail-0" yields only 1 part.
                    String[] parts = log.split("fail-0");
                    if (parts.length > mSettingsHelper.captureDetectionThreshold) {
                        shouldSave = true;
                    }
                }
            }
        }

        return shouldSave;
    }

    /**
     * Guards startCamera and stopCamera so each acts only once per start/stop cycle.
     */
    private boolean isCameraStarted = false;

    /**
     * Binds a new GPUImage to the surface view and pushes the current detection parameters.
     * Failures are only logged, and startCamera tries again when mGPUImage is still null.
     */
    private void initGPUImage() {
        try {
            mGPUImage = new GPUImage(getActivity());

            mGPUImage.setGLSurfaceView(mSurfaceView);

            updateDetectParams();


        } catch (Exception ex) {
            Log.errorWithThrowable(TAG, "initGPUImage() failed", ex);
        }
    }

    /**
     * Maps the two flags to a detection type: both give All, one alone gives BarcodeOnly or
     * QRCodeOnly, and neither gives None, which resets the shared analyzer instead of setting a
     * type.
     */
    private void updateBarcodeAnalyzer() {
        mQRcodeScannerEnabled = mSettingsHelper.isQrCodeEnabled();
        mBarcodeScannerEnabled = mSettingsHelper.isBarcodeScannerEnabled();

        BarcodeAnalyzer.DetectionType type = BarcodeAnalyzer.DetectionType.None;
        if (mBarcodeScannerEnabled && mQRcodeScannerEnabled) {
            type = BarcodeAnalyzer.DetectionType.All;
        } else if (mBarcodeScannerEnabled) {
            type = BarcodeAnalyzer.DetectionType.BarcodeOnly;
        } else if (mQRcodeScannerEnabled) {
            type = BarcodeAnalyzer.DetectionType.QRCodeOnly;
        }

        mBarcodeAnalyzer = BarcodeAnalyzer.getInstance();

        if (type != BarcodeAnalyzer.DetectionType.None)
            BarcodeAnalyzer.getInstance().setDetectionType(type);
        else
            BarcodeAnalyzer.getInstance().reset();
    }

    /**
     * Registered in startCamera only when the Display_FPS preference is on, and removed in
     * stopCamera.
     */
    private Runnable mRunOnFPSChange = new Runnable() {
        @Override
        public void run() {
            mFpsTextView.setText("FPS: " + mGPUImage.renderer.fps);
        }
    };


    /**
     * Stores the core log in frameState.coreLog. A non-empty log with a positive delay fixates
     * exposure for that many milliseconds. Non-empty logs within that window do not extend it. An
     * unparseable delay counts as 0.
     */
    private void handleLog(FrameState frameState) {
        frameState.coreLog = mJniConnector.getCoreLog();
        long delay = 0;
        SettingsHelper settings = mSettingsHelper;

        // The delay is read from a separate key when the C2 API is enabled.
        String pref = settings.isC2ApiEnabled() ? "c2_delay_exposure_compensation_on_unempty_log"
                : "Delay_Exposure_Compensation_on_unempty_log";

        try {
            delay = Long.parseLong(settings.getSdkPrefs().getString(pref, "0"));
        } catch (Exception ex) {
            // invalid value: keep no delay
        }

        // Example: with a delay of 2000, the first non-empty log sets the flag and posts a reset
        // 2000 ms later. Later non-empty logs in that window are skipped by the first condition.
        if (!mShouldFixateExposure && frameState.coreLog != null && frameState.coreLog.length() > 0 && delay > 0) {
            mShouldFixateExposure = true;

            mGlobalData.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mShouldFixateExposure = false;

                }
            }, delay);
        }

        frameState.fixateExposure = mShouldFixateExposure;
    }

    /**
     * Pending one-shot capture listener; null means no capture is armed.
     */
    private ResultCallback<ArrayList<File>> mSaveFrameCallback;

    /**
     * Arms a capture, or cancels it when given null, without saving anything itself.
     */
    public void saveFrame(ResultCallback<ArrayList<File>> frameSaveListener) {
        mSaveFrameCallback = frameSaveListener;
    }

    public void saveFrame(FrameState frameState, Bitmap bitmap, Bitmap bitmapProcessed, String suffix) {
        // Taken and cleared first, so only one frame is saved per request.
        ResultCallback<ArrayList<File>> saveCallback = mSaveFrameCallback;
        mSaveFrameCallback = null;

        Date date = Calendar.getInstance().getTime();
        String timestamp = GlobalData.fileTimestampFormat.format(date);

        File appPicturesDir = mGlobalData.getAppPicturesDir();
        // Every file for this frame shares this base, so the frame, its processed image, its log
        // and any troubleshoot files can be matched by name.
        String fileNameBase = Devices.getSimpleName() + "_" + timestamp + "_" + suffix;
        ArrayList<File> files = new ArrayList<File>(3);

        //save frame
        File frameFile = new File(appPicturesDir, fileNameBase + ".png");
        BitmapUtils.saveBitmap(frameFile, bitmap);
        files.add(frameFile);


        //save processed frame
        SharedPreferences defaultSharedPreferences = mSettingsHelper.getSdkPrefs();
        // The same preference that decided in drawOrSaveBitmaps whether bitmapProcessed was built.
        Boolean saveProcessed = defaultSharedPreferences.getBoolean("save_processed_frame", false);
        if (saveProcessed) {
            File processedFrameFile = new File(appPicturesDir, fileNameBase + "_processed.png");
            BitmapUtils.saveBitmap(processedFrameFile, bitmapProcessed);
            files.add(processedFrameFile);
        }

        //save log
        if (frameState.coreLog != null && frameState.coreLog.length() > 0) {
            try {
                File logFile = new File(appPicturesDir, fileNameBase + "_log.txt");
                logFile.deleteOnExit();
                if (FileTools.saveTextFile(logFile, frameState.coreLog))
                    files.add(logFile);
            } catch (Exception ex) {
                Log.errorWithThrowable(TAG, "saveFrame error: Failed to create file " + fileNameBase + "_log.txt", ex);
            }
        }

        // Only the Troubleshoot view mode adds the preferences copy and the diagnostic text.
        switch (mSettingsHelper.getScannerViewMode()) {
            case Troubleshoot:

                //save preferences backup
                try {
                    //commit waits for pending preference writes before the backup file is copied
                    SharedPreferences prfsBackup = mSettingsHelper.application.getSharedPreferences("Brilanex_preferences_backup", Context.MODE_PRIVATE);
                    prfsBackup.edit().commit();

                    File prfCopyFile = new File(appPicturesDir, fileNameBase + "_prf.gif");
                    prfCopyFile.deleteOnExit();
                    if (FileTools.copyFile(new File(mSettingsHelper.getSharedPrefsDir(), "Brilanex_preferences_backup.xml"), prfCopyFile))
                        files.add(prfCopyFile);

                } catch (Exception ex) {
                    Log.errorWithThrowable(TAG, "saveFrame error: Failed to create file " + fileNameBase + "_prf.gif", ex);
                }

                //save preferences log
                StringBuilder sb = new StringBuilder();
                // Each entry becomes a block such as "Prob Size:\n<value>\n\n" for a key
                // Prob_Size, with underscores in the key shown as spaces.
                for (Pair<String, String> pair : SettingsHelper.getInstance().getDiagnosticInfo()) {
                    sb.append(pair.first.replaceAll("_", " "));
                    sb.append(":\n");
                    sb.append(pair.second);
                    sb.append("\n\n");
                }

                try {
                    File prfLogCopyFile = new File(appPicturesDir, fileNameBase + "_prf_log.gif");
                    prfLogCopyFile.deleteOnExit();
                    if (FileTools.saveTextFile(prfLogCopyFile, sb.toString()))
                        files.add(prfLogCopyFile);
                } catch (Exception ex) {
                    Log.errorWithThrowable(TAG, "saveFrame error: Failed to create file " + fileNameBase + "_prf_log.gif", ex);
                }
                break;
            default:
                break;
        }

        //scan directory so the new files are indexed by the media scanner
        File picturesDir = mGlobalData.getAppPicturesDir();
        // The whole pictures directory path is passed to the media scanner, not each new file.
        if (picturesDir != null)
            MediaScannerConnection.scanFile(mGlobalData.context, new String[]{picturesDir.toString()}, null, null);

        //return files through the global handler
        mGlobalData.handler.post(new FrameSaveRunnable(saveCallback, files));

    }

    /**
     * Rewinds so the copy starts at the first pixel. The buffer must hold width * height * 4 bytes
     * for ARGB_8888, for example 1,228,800 bytes for a 640 by 480 crop.
     */
    private Bitmap getBitmap(Buffer buffer, int width, int height) {
        buffer.rewind();

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(buffer);

        return b;
    }

}
