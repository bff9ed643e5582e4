/*
 * Runs a camera scanning screen as a fragment. It loads settings, builds the scanner views,
 * filters per-frame results, reacts to detected markers and barcodes, and tunes camera exposure
 * compensation. Frame results enter through onFrameProcessComplete only while mShouldProcessFrame
 * is set. disableFrameProcess clears that flag, and enableFrameProcess sets it again through a
 * delayed runnable on the shared handler, where all UI work is posted. A detection closes the
 * gate, and the handling path (skip list, web ad load, barcode handling) reopens it after a delay.
 * onResume registers for events, reloads view settings and opens the gate after one second once
 * the native link check passes; onPause undoes this, and subclasses supply camera refresh, crop
 * centering and picture taking.
 */
package com.brilanex.app_sdk.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.analyzer.camera.Camera1Container;
import com.brilanex.analyzer.camera.Camera2Container;
import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.asyncTask.SettingsUpdaterAsyncTask;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.MiscFunc;
import com.brilanex.app_sdk.utils.MotionDetector;
import com.brilanex.app_sdk.utils.ObjectWrapperForBinder;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;
import com.brilanex.app_sdk.views.CropMarkerView;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.brilanex.app_sdk.model.MessageEvents;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.events.EventLogger;
import app.state.FrameState;
import app.marker.MarkerData;
import app.marker.ResultCallback;
import app.marker.SettingsLoadCallback;
import app.marker.TempFileCleaner;
import app.marker.WebAdLoader;
import app.ui.BlinkLoopListener;
import app.ui.ConfirmClickListener;
import app.ui.ControlsOverlay;
import app.ui.DialogFactory;
import app.ui.MultipleMarkersView;
import app.ui.SharedInstanceHolder;
import app.ui.TouchZonesController;

/**
 * When the host registers no scanner callback of its own, onResume installs this scanner as the
 * callback, so onMarkerDetect and onBarcodeScan both act on its behalf.
 */
public abstract class ScannerActivityBase extends BaseFragment implements BrilanexScannerCallback {
    private static final long HIDE_MARKER_IMAGE_TIMEOUT = -1L;
    private static final String IMMEDIATE_ACTION = "IMMEDIATE_ACTION";

    /**
     * Filled once by the static block from GlobalData. permissionsGranted checks every entry
     * before the onSettingsLoaded callback may compare camera implementations.
     */
    static final String[] mPermissions;
    private static final SettingsHelper.ScannerViewMode INITIAL_VIEW_MODE = SettingsHelper.ScannerViewMode.Normal;

    static {
        GlobalData.getInstance();
        mPermissions = GlobalData.getRequiredPermissions();
    }

    /**
     * The gate for frame results. mProcessFrameEnabler is the only code that sets it to true,
     * disableFrameProcess clears it, and shouldProcessFrame reads it under the object lock. It
     * starts false, so no frame is handled before a posted enable runs.
     */
    private boolean mShouldProcessFrame = false;

    /**
     * Read from the "skip_on_motion" preference (default true) in updateViewSettings. While it is
     * true and MotionDetector reports movement, shouldProcessFrame rejects every frame whatever
     * the gate says.
     */
    private boolean skipOnMotion;

    protected SettingsHelper mSettingsHelper = SettingsHelper.getInstance();

    GlobalData mGlobalData = GlobalData.getInstance();
    /**
     * Every delayed task here (enable, hide, fade, crop and focus tasks) is posted on this one
     * handler. removeCallbacks works only because the same runnable instances are reused for each
     * post.
     */
    private Handler mHandler = mGlobalData.getHandler();

    private TouchZonesController mViewSettingsViewer;
    private ControlsOverlay mViewBrilanexControls;

    private View mProgressBar;
    private View mPoweredByBrilanexImage;
    private View mExposureCompensationWrapper;
    private View mFpsWrapper;

    private View mIncreaseExposureBtn;
    private View mDecreaseExposureBtn;
    private TextView mAvgProcessTimeTextView;
    private TextView mAvgAnalyzeTimeTextView;
    private TextView mCurrFrameAnalyzeDurationTextView;
    private TextView mEngineLogTextView;
    GLSurfaceView mSurfaceView;
    private TextView mExposureTxt;
    View mShootBtn;


    private MultipleMarkersView mViewMultipleMarkers;

    private Snackbar mMarkerNotFoundSnackbar;

    private View mBottomBar;

    /**
     * A pending manual step of +1 or -1 set by the exposure buttons. updateCameraManualExposure
     * consumes it on the next frame result and resets it to 0. Pressing the same button twice
     * before that still gives a step of 1, not 2.
     */
    private int mNewExposure = 0;

    /**
     * The frame count and millisecond sums behind the average process and analyze times. resetFPS
     * zeroes them on every resume.
     */
    private int mProcessesFramesCounter;
    private long mTotalProcessDuration;
    private long mTotalAnalyzeDuration;

    private CropMarkerView mCropMarkerView;

    /**
     * Set to true on every resume. The first frame accepted afterwards takes the initialization
     * path and sends the "loadScanner" event.
     */
    private boolean mIsFirstFrame = true;

    private View mCroppedSurfaceViewWrapper;
    SurfaceView mCroppedSurfaceView;
    private TextView mBottomBarText;

    int mReqWidth;
    int mReqHeight;

    /**
     * Holds at most one frame waiting for its posted UI update. While it is non-null, later frames
     * skip the statistics path, so the UI thread never queues more than one of these updates. The
     * posted runnable clears it when done.
     */
    private FrameState mProcessResult;

    /**
     * The exposure timestamps are wall-clock milliseconds from Calendar. A continuous exposure
     * step needs mExposureFactorDelay to have passed since the last change and mExposureSmartDelay
     * since the last hold.
     */
    private long mLastExposureChange;
    private long mExposureFactorDelay;
    private long mLastExposureSmartHold;
    private long mExposureSmartDelay;
    private int mExposureFactor;
    /**
     * The wrap bounds for continuous exposure cycling, computed in updateViewSettings from
     * preferences and the camera's limits.
     */
    private int mMaxExposure;
    private int mMinExposure;
    TextView mFpsTextView;
    private boolean isSmartMode;
    private TextView mMotionDetectionTextView;
    private TextView mCmsUpdaterLogTextView;
    private MotionDetector.Listener mMotionDetectorListener;
    private ViewGroup mMarkerImage;
    /**
     * Copied from settings in updateViewSettings. Only the values 1 and 2 make
     * updateCroppedSurfaceView show the cropped surface.
     */
    int mGpuEngineViewMode;

    /**
     * Built by collectTroubleshootInfo and read by processTroubleshootInfo, so the former must
     * have run first; it stays null until then.
     */
    private Map<String, Object> troubleshootInfo = null;

    /**
     * The isFinishing/isDestroyed check keeps this delayed task from touching views after the
     * screen has gone. onPause removes any pending post.
     */
    private final Runnable mHideMarkerImage = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mMarkerImage.setVisibility(View.GONE);
            mViewMultipleMarkers.root.setVisibility(View.GONE);
        }
    };

    /**
     * Passed to WebAdLoader.loadWebAd by onScan and onMarkerDetect. When the load reports back it
     * hides the progress bar and reopens the frame gate after 2 s; the Throwable is not inspected.
     */
    private final ResultCallback<Void> onHandleMarkerComplete = new ResultCallback<Void>() {
        @Override
        public void onResult(Void result, Throwable e) {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            mProgressBar.setVisibility(View.GONE);
            enableFrameProcess(2000L);
        }
    };

    /**
     * enableFrameProcess posts this with a delay. disableFrameProcess removes it, so a pending
     * enable can never reopen a gate that was closed after it was posted.
     */
    private Runnable mProcessFrameEnabler = new Runnable() {
        @Override
        public synchronized void run() {
            mShouldProcessFrame = true;
        }
    };

    /** Shows the CMS data load status, then fades it out. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmsDataLoadStatus(MessageEvents.CmsDataLoadStatusListener event) {
        mCmsUpdaterLogTextView.setText(event.message);
        mCmsUpdaterLogTextView.setVisibility(View.VISIBLE);
        // Removing before re-posting restarts the 3 s timer, so with messages arriving at 0 s and
        // 2 s the text hides at 5 s, not at 3 s.
        mHandler.removeCallbacks(mCmsUpdaterLogCancelRunnable);
        mHandler.postDelayed(mCmsUpdaterLogCancelRunnable, 3000L);
    }

    /**
     * The visibility check stops the 300 ms fade from replaying on text that is already hidden.
     * onResume also calls this directly to clear any message left from before the pause.
     */
    private Runnable mCmsUpdaterLogCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDead()) {
                return;
            }
            if (mCmsUpdaterLogTextView.getVisibility() != View.INVISIBLE) {
                mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(300L);
                mCmsUpdaterLogTextView.startAnimation(fadeOut);
            }
        }
    };

    /**
     * Starts the settings update task, inflates the camera layout into mRootView, reattaches the
     * host overlay, forces Normal mode, wires all views through setupFields and sizes the focus
     * square. The settings callback may arrive at any later time, so it checks isDead first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // For the host's own package, the callback checks the minimum Android version (a dialog
        // that ends the screen) and then the current version (an advisory dialog with no
        // callback). Afterwards, if permissions are granted, it compares the running camera class
        // with the C2 API setting.
        ResultCallback<String> onSettingsLoaded = new FinishListener() {
            @Override
            public void onResult(String result, Throwable e) {
                if (isDead()) {
                    return;
                }

                if (mGlobalData.isBrilanexPackage()) {
                    if (!mSettingsHelper.isMinAndroidVersionValid()) {
                        DialogFactory factory = DialogFactory.getInstance();
                        AppActivity activity = getAppActivity();
                        FinishOnResult callback = new FinishOnResult(this);
                        factory.showPlayStoreLinkMessage(activity,
                                                   activity.getString(R.string.version_expired),
                                                   callback);
                        // Returning here skips the camera comparison once the expired-version
                        // dialog is up.
                        return;
                    }
                    if (!mSettingsHelper.isCurrentAndroidVersionValid()) {
                        DialogFactory factory = DialogFactory.getInstance();
                        AppActivity activity = getAppActivity();
                        factory.showPlayStoreLinkMessage(activity,
                                                   activity.getString(R.string.not_current_version),
                                                   null);
                    }
                }

                if (permissionsGranted()) {
                    // getInstance is called before the static instance field is read by the
                    // instanceof checks below.
                    CameraContainer.getInstance();
                    SettingsHelper helper = SettingsHelper.getInstance();
                    // the running camera implementation doesn't match the selected camera API
                    if (CameraContainer.instance instanceof Camera1Container && helper.isC2ApiEnabled()
                            || CameraContainer.instance instanceof Camera2Container && !helper.isC2ApiEnabled()) {
                        getActivity().recreate();
                    }
                }
            }
        };

        // DeviceTester mode always disables settings updates. Every other mode reads
        // "settings_update_enabled" from the persistent preferences, defaulting to true.
        boolean settingsUpdateEnabled;
        if (mSettingsHelper.getScannerViewMode() != SettingsHelper.ScannerViewMode.DeviceTester) {
            SharedPreferences preferences = mSettingsHelper.getPersistentPrefs();
            settingsUpdateEnabled = preferences.getBoolean("settings_update_enabled", true);
        } else {
            settingsUpdateEnabled = false;
        }

        // Offline when updates are disabled. OfflineThenOnline when SavedPrefsInfo holds no
        // TIMESTAMP_DEFAULT_SETTINGS, where the 0 default stands in for absence. Online otherwise.
        // For example, a first run with updates enabled and no stored timestamp takes
        // OfflineThenOnline.
        SettingsUpdaterAsyncTask.Mode mode;
        if (!settingsUpdateEnabled) {
            mode = SettingsUpdaterAsyncTask.Mode.Offline;
        } else if (mSettingsHelper.application.getSharedPreferences("SavedPrefsInfo", Context.MODE_PRIVATE)
                .getLong("TIMESTAMP_DEFAULT_SETTINGS", 0L) == 0L) {
            mode = SettingsUpdaterAsyncTask.Mode.OfflineThenOnline;
        } else {
            mode = SettingsUpdaterAsyncTask.Mode.Online;
        }
        new SettingsUpdaterAsyncTask(mode, new SettingsLoadCallback(mSettingsHelper, onSettingsLoaded)).start();

        // Keeps the display awake for as long as this window shows the scanner.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // mRootView is assigned here, before the findViewById lookups and setupFields below use
        // it.
        mRootView = (ViewGroup) inflater.inflate(R.layout.activity_main_camera, null);
        ViewGroup customView = (ViewGroup) findViewById(R.id.custom_views_container);

        ViewGroup defaultView = (ViewGroup) inflater.inflate(R.layout.view_camera_scan, null);
        customView.addView(defaultView);

        mViewBrilanexControls = new ControlsOverlay(customView);
        // An Android View may have only one parent, and adding it to a second one throws. The host
        // overlay is therefore removed from any earlier container before it is added to
        // customView.
        detachOverlay();
        if (Brilanex.getInstance().overlayView != null) {
            customView.addView(Brilanex.getInstance().overlayView);
        }

        mSettingsHelper.setScannerViewMode(INITIAL_VIEW_MODE);

        setupFields();
        FrameLayout focusRect = (FrameLayout) customView.findViewById(R.id.focusRect);
        // The focus square side is one fifth of the screen width, so a 1080 px wide screen gives
        // 216 px. FocusTouchListener centres the square on each touch using these layout sizes.
        focusRect.getLayoutParams().width = GlobalData.getInstance().getScreenWidth() / 5;
        focusRect.getLayoutParams().height = GlobalData.getInstance().getScreenWidth() / 5;
        focusRect.bringToFront();

        return mRootView;
    }

    /**
     * Starts temp-file cleanup on its own thread, then detaches the host overlay so it can be
     * added to another container. A failure in detaching is only logged, so super.onDestroy still
     * runs.
     */
    @Override
    public void onDestroy() {
        // clean up
        new Thread(new TempFileCleaner(mGlobalData)).start();

        try {
            if (Brilanex.getInstance().overlayView != null) {
                ViewGroup customView = (ViewGroup) findViewById(R.id.custom_views_container);
                customView.removeView(Brilanex.getInstance().overlayView);
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed detaching overlay: " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Returns true when checkLink does not throw. Otherwise it shows a cancelable dialog whose OK
     * button finishes the screen and returns false, and onResume then leaves the frame gate
     * closed.
     */
    private boolean checkJniConnection() {

        try {
            JniConnector.getInstance().checkLink();
        } catch (Exception e) {
            DialogFactory.getInstance();
            Context context = getContext();
            ResultCallback<Void> onClose = new ResultCallback<Void>() {
                @Override
                public void onResult(Void result, Throwable e) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    finish();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new ConfirmClickListener(onClose));
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.camera_buffer_init_failed);
            builder.create().show();
            return false;
        }

        return true;
    }


    /**
     * Synchronized with enableFrameProcess, disableFrameProcess and shouldProcessFrame. Frames
     * arriving while the gate is closed are dropped. The first frame after resume, and any frame
     * while refreshPending is false, take the initialization path. Otherwise a frame may start
     * marker or barcode handling and then feed the exposure, statistics and log views.
     */
    public synchronized void onFrameProcessComplete(final FrameState frame, Throwable e) {
        if (!shouldProcessFrame()) {
            // processing is disabled, skip this frame
            return;
        }

        // Copied into a local because the posted runnable reads it after mIsFirstFrame has already
        // been set to false.
        final boolean isFirstFrame = mIsFirstFrame;

        if (isFirstFrame || !mSettingsHelper.refreshPending) {
            mIsFirstFrame = false;

            // The gate closes before the posted work runs, so no further frames get through while
            // settings are reapplied. The runnable reopens it with no delay once it has finished.
            disableFrameProcess(); // until initialization code completes
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    updateViewSettings();
                    refreshCameraSettings();

                    // Both tasks are run at once on the UI thread: the focus square is hidden,
                    // touch focus is cleared and the crop centre returns to the middle of the
                    // surface.
                    mFocusUpdater.hideFocusRectTask.run();
                    mFocusUpdater.cropCenterTask.run();

                    enableFrameProcess(0L);
                    if (isFirstFrame) {
                        EventLogger eventLogger = EventLogger.getInstance();
                        try {
                            eventLogger.sendEvent("loadScanner", new HashMap<String, Object>());
                        } catch (Exception ex) {
                            Log.errorWithThrowable("LogEventsCollector", "Error in LogEventsCollector.loadScanner", ex);
                        }
                    }
                }
            });
        } else {
            if (frame != null) {
                // Handling starts only in Normal mode, when element 32 of samples equals 4 or when
                // a barcode text is present. Processing stays closed until the handling path
                // reopens it. If both conditions hold, the marker wins over the barcode inside the
                // runnable.
                if (((frame.samples != null && frame.samples[32] == 4) || (frame.barcodeText != null)) &&
                        mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.Normal) {
                    disableFrameProcess();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (frame.samples != null && frame.samples[32] == 4) {
                                onScan(frame);
                            } else {
                                if (frame.barcodeText != null) {
                                    onBarcodeScan(frame);
                                }
                            }
                        }
                    });
                }
            }

            // A frame counts as carrying an engine log only when it has a coreLog and either the
            // engine log preference is on or markerViewMode is 2.
            final boolean hasEngineLog = ((mSettingsHelper.getBooleanPref(mSettingsHelper.displayEngineLog, "Display_EngineLog") ||
                    mSettingsHelper.markerViewMode == 2) &&
                    frame != null && frame.coreLog != null);

            // The frame is dropped from this path while an earlier one still waits on the UI
            // thread. It is also dropped when nothing would use it: exposure compensation
            // disabled, FPS display off and no engine log.
            if (mProcessResult != null || (mSettingsHelper.exposureCompensationType == R.string.disabled_capital && !mSettingsHelper.getBooleanPref(mSettingsHelper.displayFps, "Display_FPS") && !hasEngineLog)) {
                return;
            }
            // The runnable reads the field rather than frame, and clearing it at the end is what
            // lets the next frame pass the check above.
            mProcessResult = frame;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSettingsHelper.exposureCompensationType != R.string.disabled_capital) {
                        updateCameraManualExposure(mProcessResult);
                    }

                    if (mSettingsHelper.getBooleanPref(mSettingsHelper.displayFps, "Display_FPS")) {
                        updateAvgProcessTime(mProcessResult);
                    }

                    if (mSettingsHelper.getBooleanPref(mSettingsHelper.displayEngineLog, "Display_EngineLog")) {
                        if (mProcessResult.coreLog != null && mProcessResult.coreLog.length() > 0) {
                            String label = mProcessResult.coreLog;
                            // Normalises the marker preference to comma-separated characters by
                            // putting a comma after each non-comma character before the last and
                            // then adding the last one. For example, "123" becomes "1,2,3", and
                            // "1,2" stays "1,2".
                            String greenMarker = mSettingsHelper.getSdkPrefs().getString("green_log_marker", "123545326");
                            StringBuilder greenMarkerSb = new StringBuilder(greenMarker.length() * 2);
                            for (int i = 0; i < greenMarker.length() - 1; i++) {
                                if (greenMarker.charAt(i) != ',') {
                                    greenMarkerSb.append(greenMarker.charAt(i));
                                    greenMarkerSb.append(',');
                                }
                            }
                            greenMarkerSb.append(greenMarker.charAt(greenMarker.length() - 1));
                            greenMarker = greenMarkerSb.toString();
                            // Colours green the log line holding the first occurrence of the
                            // marker. The span runs from the newline before that occurrence (or
                            // from 0) up to the next newline, so with "a\nx1,2,3y\nb" and marker
                            // "1,2,3" the span covers "\nx1,2,3y".
                            int ind = label.indexOf(greenMarker);
                            if (ind >= 0) {
                                int lastLineInd = mProcessResult.coreLog.substring(0, ind).lastIndexOf("\n");
                                if (lastLineInd < 0) {
                                    lastLineInd = 0;
                                }
                                int endLineInd = mProcessResult.coreLog.indexOf("\n", ind);

                                SpannableString spanString = new SpannableString(mProcessResult.coreLog);
                                spanString.setSpan(new ForegroundColorSpan(Color.GREEN), lastLineInd, endLineInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mEngineLogTextView.setText(spanString, TextView.BufferType.SPANNABLE);
                            } else {
                                mEngineLogTextView.setText(mProcessResult.coreLog);
                            }
                        } else {
                            mEngineLogTextView.setText("");
                        }
                    }

                    // The multi-marker view is refreshed on every result only with markerViewMode
                    // 2 and continuous detections on; in all other cases this hides it.
                    if (mSettingsHelper.markerViewMode == 2 && mSettingsHelper.continuousOptionalDetections) {
                        if (mProcessResult.coreLog != null && mProcessResult.coreLog.length() > 0) {
                            mViewMultipleMarkers.showMarkers(mProcessResult.coreLog);
                            mViewMultipleMarkers.root.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide
                        mViewMultipleMarkers.root.setVisibility(View.GONE);
                    }

                    mProcessResult = null;
                }
            });
        }
    }

    /**
     * Handles the JSON sent to the default callback. The callback is cleared first, so this runs
     * before any early return. The "brilanexAppLaunch" object is acted on only when its
     * splashNumber is greater than the stored lastSplashNumber (default 0); for example, stored 3
     * and incoming 3 returns, while incoming 4 is saved and then handled. The number is saved
     * before the URL opens or the marker loads, and JSON errors are only printed.
     */
    @Override
    public void onMarkerDetect(String markerType, String data, String error) {
        Brilanex.getInstance().setBrilanexScannerCallback(null);
        try {
            JSONObject json = new JSONObject(data);
            int splashNumber = json.getJSONObject("brilanexAppLaunch").getInt("splashNumber");
            if (splashNumber <= getActivity().getSharedPreferences(getResources().getString(R.string.app_config_preferences), Context.MODE_PRIVATE)
                    .getInt("lastSplashNumber", 0)) {
                return;
            }
            getActivity().getSharedPreferences(getResources().getString(R.string.app_config_preferences), Context.MODE_PRIVATE).edit()
                    .putInt("lastSplashNumber", splashNumber).apply();
            String type = json.getJSONObject("brilanexAppLaunch").getString("type");
            String url = json.getJSONObject("brilanexAppLaunch").getString("url");
            String marker = json.getJSONObject("brilanexAppLaunch").getString("marker");
            if (type.equals("url") && url.length() > 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (type.equals("marker") && marker.length() > 0) {
                // Mutes the beep of the marker load that follows.
                MiscFunc.isNextBeepOff = Boolean.TRUE;
                MarkerData markerData = new MarkerData();
                markerData.markerId = marker;
                if (WebAdLoader.instance == null) {
                    WebAdLoader.instance = new WebAdLoader();
                }
                WebAdLoader.loadWebAd(markerData, getActivity(), onHandleMarkerComplete);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One denied permission makes this false, and an empty list makes it true.
     */
    public boolean permissionsGranted() {
        for (String permission : mPermissions) {
            // The check uses the application context held by GlobalData, not this fragment's
            // context.
            if (ContextCompat.checkSelfPermission(mGlobalData.context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frames with zero duration are ignored, so they neither count nor lower the averages. Values
     * are in milliseconds. For example, frames of 30 and 50 show an average of 40.
     */
    public void updateAvgProcessTime(FrameState result) {
        if (result != null) {
            long frameDuration = result.endMillis - result.startMillis;
            if (frameDuration != 0) {
                mProcessesFramesCounter++;
                // The analyze time runs from analyzeStartMillis to the end, whereas the frame time
                // starts at startMillis. The averages use integer division, so frames of 30 and 51
                // ms show 40.
                long analyzeDuration = (result.endMillis - result.analyzeStartMillis);
                mTotalProcessDuration += frameDuration;
                mTotalAnalyzeDuration += analyzeDuration;
                mAvgProcessTimeTextView.setText(String.valueOf(mTotalProcessDuration / mProcessesFramesCounter));
                mAvgAnalyzeTimeTextView.setText(String.valueOf(mTotalAnalyzeDuration / mProcessesFramesCounter));
                mCurrFrameAnalyzeDurationTextView.setText(String.valueOf(analyzeDuration));
            }
        }
    }

    /**
     * Manual mode applies the pending ±1 step to getExposureCompensation and clamps it to
     * [getMinExposureCompensation, getMaxExposureCompensation]. The buttons are enabled from the
     * unclamped value. For example, with max 2 and current 2, a +1 step gives 3, the increase
     * button is disabled, and the value is set to 2.
     */
    public void updateCameraManualExposure(FrameState result) {
        CameraContainer camera = CameraContainer.getInstance();
        int currentExposure = camera.getExposureCompensation();

        if (mNewExposure != 0) {
            mSettingsHelper.setExposureCompensationType(R.string.manual_capital);

            int maxExposure = camera.getMaxExposureCompensation();
            int minExposure = camera.getMinExposureCompensation();
            int exposure = currentExposure + mNewExposure;
            mIncreaseExposureBtn.setEnabled(exposure < maxExposure);
            mDecreaseExposureBtn.setEnabled(exposure > minExposure);

            if (exposure > maxExposure) {
                exposure = maxExposure;
            } else if (exposure < minExposure) {
                exposure = minExposure;
            }
            camera.setExposureCompensation(exposure);
            mNewExposure = 0;
        } else if (mSettingsHelper.exposureCompensationType == R.string.continues_capital) {
            long timestamp = Calendar.getInstance().getTimeInMillis();
            mIncreaseExposureBtn.setEnabled(true);
            mDecreaseExposureBtn.setEnabled(true);

            if (isSmartMode && MotionDetector.getInstance().isMoving()) {
                mLastExposureSmartHold = timestamp;

                if (currentExposure != 0) {
                    camera.setExposureCompensation(0);
                }

                switch (mSettingsHelper.getScannerViewMode()) {
                    case DeviceTester:
                        break;

                    default:
                        mBottomBarText.setText(R.string.aim_to_marker_capitals);
                        mBottomBarText.clearAnimation();
                        break;
                }
            } else if (timestamp - mLastExposureSmartHold > mExposureSmartDelay && result != null && !result.fixateExposure && timestamp - mLastExposureChange > mExposureFactorDelay) {
                mLastExposureChange = timestamp;
                currentExposure += mExposureFactor;
                if (currentExposure > mMaxExposure) {
                    currentExposure = mMinExposure;
                }
                camera.setExposureCompensation(currentExposure);

                switch (mSettingsHelper.getScannerViewMode()) {
                    case DeviceTester:
                        break;

                    default:
                        mBottomBarText.setText(R.string.click_on_the_marker);
                        // The blink starts only when the hint is visible and has no animation
                        // attached, so repeated steps do not restart it. A motion hold clears the
                        // animation so the next step can start a new blink.
                        if (mBottomBarText.getVisibility() == View.VISIBLE && mBottomBarText.getAnimation() == null) {
                            if (SharedInstanceHolder.instance == null) {
                                SharedInstanceHolder.instance = new SharedInstanceHolder();
                            }
                            // blink the hint: hold, fade out, fade in, hold again
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                            fadeOut.setDuration(750L);
                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            fadeIn.setDuration(500L);
                            AlphaAnimation hold = new AlphaAnimation(1.0f, 1.0f);
                            hold.setDuration(1000L);
                            fadeOut.setAnimationListener(new BlinkLoopListener(mBottomBarText, fadeIn));
                            fadeIn.setAnimationListener(new BlinkLoopListener(mBottomBarText, hold));
                            hold.setAnimationListener(new BlinkLoopListener(mBottomBarText, fadeOut));
                            mBottomBarText.startAnimation(hold);
                        }
                        break;
                }
            }
        }
        // Shows the value the camera reports, after any clamp or wrap, on every call whatever
        // branch ran.
        mExposureTxt.setText(String.valueOf(camera.getExposureCompensation()));
    }


    /**
     * Normal hides the bottom bar and its hint, shows the controls and shows the logo only if
     * "showPoweredByBrilanex" is true (default). Troubleshoot shows the hint with a red bar
     * colour. DeviceTester shows the purple bottom bar and hides the controls, and both of those
     * modes make the logo invisible.
     */
    public void updateScannerViewMode() {
        boolean showPoveredByBrilanex = mSettingsHelper.getBooleanPref(true, "showPoweredByBrilanex");
        switch (mSettingsHelper.getScannerViewMode()) {
            case Normal:
                mBottomBar.setVisibility(View.GONE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise));
                mBottomBarText.clearAnimation();
                mViewBrilanexControls.root.setVisibility(View.VISIBLE);
                mViewBrilanexControls.root.bringToFront();
                mBottomBarText.setVisibility(View.GONE);
                mPoweredByBrilanexImage.setVisibility(showPoveredByBrilanex ? View.VISIBLE : View.GONE);
                hideKeyboard();
                break;

            case Troubleshoot:
                mBottomBar.setVisibility(View.GONE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.troubleshoot_red));
                mViewBrilanexControls.root.setVisibility(View.VISIBLE);
                mViewBrilanexControls.root.bringToFront();
                mBottomBarText.setVisibility(View.VISIBLE);
                mPoweredByBrilanexImage.setVisibility(View.INVISIBLE);
                break;

            case DeviceTester:
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.device_tester_purple));
                mViewBrilanexControls.root.setVisibility(View.GONE);
                mBottomBarText.setVisibility(View.VISIBLE);
                mPoweredByBrilanexImage.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Called on the UI handler during first-frame initialization, right after updateViewSettings
     * has reloaded the preference fields.
     */
    public abstract void refreshCameraSettings();

    /**
     * Reverses onResume: it unregisters from the event bus, drops the pending fade, enable and
     * hide tasks, closes the frame gate, stops the orientation checker and the motion detector,
     * and turns Troubleshoot mode back into Normal. The shoot button is re-enabled after
     * super.onPause.
     */
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);
        mHandler.removeCallbacks(mCmsUpdaterLogCancelRunnable);
        mHandler.removeCallbacks(mProcessFrameEnabler);
        disableFrameProcess();
        SensorOrientationChecker.getInstance().onPause();
        mViewSettingsViewer.touchCount = 0;
        mViewSettingsViewer.settingsButton.setVisibility(
                mViewSettingsViewer.settings.getBooleanPref(false, "show_settings_button") ? View.VISIBLE : View.INVISIBLE);

        mHandler.removeCallbacks(mHideMarkerImage);

        if (mBottomBarText != null) mBottomBarText.clearAnimation();

        MotionDetector.getInstance().stop();
        MotionDetector.getInstance().removeListener(mMotionDetectorListener);

        if (mSettingsHelper.getScannerViewMode() == SettingsHelper.ScannerViewMode.Troubleshoot) {
            mSettingsHelper.setScannerViewMode(SettingsHelper.ScannerViewMode.Normal);
        }
        super.onPause();
        mShootBtn.setEnabled(true);
    }

    /**
     * The bus registration here pairs with the unregistration in onPause. The frame gate is closed
     * and mIsFirstFrame set, so the first accepted frame reruns initialization. The gate opens
     * after 1 s only when checkJniConnection passes, following JniConnector.release.
     */
    @Override
    public void onResume() {
        hideKeyboard();
        EventBus.getDefault().register(this);
        // Without a scanner callback from the host, the running scanner is the callback.
        if (Brilanex.getInstance().isDefaultScannerCallback)
            Brilanex.getInstance().setBrilanexScannerCallback(this);
        // Running the cancel task directly hides any CMS message left over from before the pause.
        mCmsUpdaterLogCancelRunnable.run();
        mBottomBarText.setText(R.string.aim_to_marker_capitals);

        updateScannerViewMode();
        DataManager.getInstance().checkServerForDataUpdate(false);
        updateViewSettings();
        // This hides the cropped surface again right after updateViewSettings has sized it. The
        // first-frame initialization calls updateViewSettings again and shows it for modes 1 and
        // 2.
        updateCroppedSurfaceView(0);

        disableFrameProcess();
        mIsFirstFrame = true;
        resetFPS();

        if (checkJniConnection()) {
            JniConnector.getInstance().release();
            enableFrameProcess(1000L);
        }

        super.onResume();
        SettingsHelper.getInstance();
        // When AllMedia caching is off, both the disk cache and the memory cache of ImageLoader
        // are cleared on every resume.
        if (!SettingsHelper.CacheType.AllMedia.cacheImages()) {
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
        }
        DataManager.getInstance().setServerDataUpdateEnabled(true);
    }

    /**
     * Loads the preference-driven fields used by the exposure and frame paths, picking the "c2_"
     * key or the older key through isC2ApiEnabled. It then updates the orientation checker, the
     * overlay visibility, motion detection, the cropped surface and the crop marker. It runs on
     * every resume and on every initialization pass.
     */
    private void updateViewSettings() {
        mReqWidth = mSettingsHelper.getRequestWidth();
        mReqHeight = mSettingsHelper.getRequestHeight();

        String s = mSettingsHelper.isC2ApiEnabled() ?
                                    "c2_exposure_compensation_min_compensation" :
                                    "Exposure_Compensation_Min_Compensation";

        // The default Integer.MIN_VALUE means that with no preference, the minimum is whatever
        // getMinExposureCompensation returns. A preference below that value is raised to it.
        int minExposureComputed = mSettingsHelper.getIntPref(s, Integer.MIN_VALUE);

        int minExposure = CameraContainer.getInstance().getMinExposureCompensation();
        if (minExposureComputed < minExposure)
        {
            minExposureComputed = minExposure;
        }
        mMinExposure = minExposureComputed;

        s = mSettingsHelper.isC2ApiEnabled() ?
                "c2_exposure_compensation_max_compensation" :
                "Exposure_Compensation_Max_Compensation";

        // The preference is capped by getMaxExposureCompensation only when isCameraSelected is
        // true. Otherwise the stored value, or Integer.MAX_VALUE, is used as is.
        int maxExposureComputed = mSettingsHelper.getIntPref(s, Integer.MAX_VALUE);

        if(CameraContainer.getInstance().isCameraSelected() && maxExposureComputed > CameraContainer.getInstance().getMaxExposureCompensation())
        {
            maxExposureComputed = CameraContainer.getInstance().getMaxExposureCompensation();
        }
        // For example, a stored maximum of 10 with a selected camera whose maximum is 4 gives 4.
        // With no camera selected it stays 10.
        mMaxExposure = maxExposureComputed;

        mGpuEngineViewMode = mSettingsHelper.getGpuEngineViewMode();

        boolean isUserChoseContinuousExposureConrol = mSettingsHelper.exposureCompensationType == R.string.continues_capital;

        s = mSettingsHelper.isC2ApiEnabled() ?
                                    "c2_continues_exposure_compensation_smart_mode" :
                                    "Continues_Exposure_Compensation_smart_mode";
        // Smart mode needs both continuous exposure compensation and the smart-mode preference,
        // which defaults to false.
        isSmartMode = isUserChoseContinuousExposureConrol &&
                mSettingsHelper.getBooleanPref(false, s);

        skipOnMotion = mSettingsHelper.getBooleanPref(true, "skip_on_motion");

        mExposureFactor = mSettingsHelper.getExposureCompensationFactor();

        // The delay defaults to 500 ms. A stored value that Long.parseLong rejects, such as "abc",
        // leaves it at 500 because the exception is swallowed.
        long exposureFactorDelay = 500L;
        try {
            s = mSettingsHelper.isC2ApiEnabled() ?
                    "c2_delay_exposure_compensation_factor" :
                    "Delay_Exposure_Compensation_Factor";
            exposureFactorDelay = Long.parseLong(mSettingsHelper.getSdkPrefs().getString(s, "500"));
        } catch (Exception e) {
        }
        mExposureFactorDelay = exposureFactorDelay;
        mExposureSmartDelay = mSettingsHelper.getContinuousResumeDelay();

        SensorOrientationChecker.getInstance().onResume();

        mViewSettingsViewer.touchCount = 0;
        mViewSettingsViewer.settingsButton.setVisibility(
                mViewSettingsViewer.settings.getBooleanPref(false, "show_settings_button") ? View.VISIBLE : View.INVISIBLE);

        mShootBtn.setVisibility(mSettingsHelper.getSdkPrefs().getBoolean("Show_shoot_button", false) ? View.VISIBLE : View.GONE);
        mFpsWrapper.setVisibility(mSettingsHelper.getBooleanPref(mSettingsHelper.displayFps, "Display_FPS") ? View.VISIBLE : View.INVISIBLE);
        mEngineLogTextView.setVisibility(mSettingsHelper.getBooleanPref(mSettingsHelper.displayEngineLog, "Display_EngineLog") ? View.VISIBLE : View.INVISIBLE);
        mExposureCompensationWrapper.setVisibility(mSettingsHelper.exposureCompensationType == R.string.manual_capital ? View.VISIBLE : View.INVISIBLE);

        mMotionDetectionTextView.setText("");
        // The motion detector starts only in smart mode. Its listener is added when movement
        // display or skip_on_motion is on, and it shows text only if showMovement was true when
        // the listener was built.
        if (isSmartMode) {
            MotionDetector.getInstance().start();
            if (mSettingsHelper.isShowMovementState() || mSettingsHelper.getBooleanPref(true, "skip_on_motion")) {
                MotionDetector.getInstance().addListener(mMotionDetectorListener);
            }
        }

        updateCroppedSurfaceView(mGpuEngineViewMode);

        // The crop rectangle and marker frame are cleared here. They reappear only after a touch
        // or CropCenterTask calls updateCropMarker.
        if (mCropMarkerView != null) {
            mCropMarkerView.setVisibility(mSettingsHelper.displayCropArea ? View.VISIBLE : View.INVISIBLE);
            mCropMarkerView.cropRect = null;
            mCropMarkerView.markerFrame.setVisibility(View.INVISIBLE);
        }
    }

    private void detachOverlay() {
        // detach overlay and add it later
        if (Brilanex.getInstance().overlayView != null) {
            ViewGroup parent = (ViewGroup) Brilanex.getInstance().overlayView.getParent();
            if (parent != null) {
                parent.removeView(Brilanex.getInstance().overlayView);
            }
        }
    }

    /**
     * Looks up the views inside mRootView and wires their listeners, so it must run after the
     * layout is inflated, as onCreateView does. onResume, onPause and the frame paths rely on the
     * fields set here being non-null.
     */
    private void setupFields() {
        mViewSettingsViewer = new TouchZonesController(getRootView());

        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setVisibility(View.GONE);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mPoweredByBrilanexImage = findViewById(R.id.powered_by_logo);

        boolean showPoweredByBrilanex = mSettingsHelper.getBooleanPref(true, "showPoweredByBrilanex");
        findViewById(R.id.powered_by).setVisibility(!mGlobalData.isBrilanexPackage() && showPoweredByBrilanex ? View.VISIBLE : View.GONE);
        findViewById(R.id.powered_by).setVisibility(View.INVISIBLE);

        View settingsBtn = findViewById(R.id.settings_btn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(intent, 20);
            }
        });
        mBottomBarText = (TextView) findViewById(R.id.aim_to_marker_txt);

        mShootBtn = findViewById(R.id.shoot_btn);
        mShootBtn.setOnClickListener(new ShootClickListener() {
            @Override
            public void onClick(final View v) {
                // The toasts only describe what capture is waiting for. takePicture runs in every
                // case, and with both conditions set a single combined message appears.
                boolean waitingForFfd = mSettingsHelper.captureOnlyFalseDetection;
                boolean waitingForDetections = mSettingsHelper.captureDetectionThreshold > 0;
                if (waitingForFfd && waitingForDetections) {
                    Toast.makeText(getContext(), "Waiting for false detection OR at least " + mSettingsHelper.captureDetectionThreshold + " detections", Toast.LENGTH_LONG).show();
                } else {
                    if (waitingForFfd) {
                        Toast.makeText(getContext(), "Waiting for false detection", Toast.LENGTH_LONG).show();
                    } else {
                        if (waitingForDetections) {
                            Toast.makeText(getContext(), "Waiting for at least " + mSettingsHelper.captureDetectionThreshold + " detections", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // The saved-file result is handed to ShareResultRunnable through runOnUiThread,
                // together with any error.
                ResultCallback<ArrayList<File>> onFramesSaved = new ShareResultHandler(this) {
                    @Override
                    public void onResult(ArrayList<File> result, Throwable e) {
                        runOnUiThread(new ShareResultRunnable(this, e, result));
                    }
                };
                takePicture(onFramesSaved);
            }
        });

        mViewMultipleMarkers = new MultipleMarkersView((ViewGroup) findViewById(R.id.multiple_markers_wrapper));
        mMarkerImage = (ViewGroup)findViewById(R.id.marker_wrapper);

        mIncreaseExposureBtn = findViewById(R.id.increase_exposure);
        mIncreaseExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is applied only when a later frame result reaches
                // updateCameraManualExposure, which requires exposure compensation not to be
                // disabled.
                mNewExposure = 1;
            }
        });
        mDecreaseExposureBtn = findViewById(R.id.decrease_exposure);
        mDecreaseExposureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewExposure = -1;
            }
        });
        mExposureTxt = (TextView) findViewById(R.id.exposure_text);
        mFpsTextView = (TextView) findViewById(R.id.text_fps);

        mAvgProcessTimeTextView = (TextView) findViewById(R.id.avg_proc_time);
        mAvgAnalyzeTimeTextView = (TextView) findViewById(R.id.avg_analyze_time);
        mCurrFrameAnalyzeDurationTextView = (TextView) findViewById(R.id.curr_frame_process_time);

        mExposureCompensationWrapper = findViewById(R.id.expusure_compensation_buttons_wrapper);
        mFpsWrapper = findViewById(R.id.fps_wrapper);
        mEngineLogTextView = (TextView) findViewById(R.id.engine_log);

        mSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
        // mFocusUpdater is declared further down, but field initializers run before any lifecycle
        // method, so it is already set when this line runs.
        mSurfaceView.setOnTouchListener(mFocusUpdater);

        mCroppedSurfaceViewWrapper = findViewById(R.id.croppedSurfaceViewWrapper);

        mCroppedSurfaceView = (SurfaceView) findViewById(R.id.croppedSurfaceView);
        // setZOrderOnTop puts this SurfaceView above its window, so the cropped preview is drawn
        // over the GL camera view.
        mCroppedSurfaceView.setZOrderOnTop(true);

        mMotionDetectorListener = new MotionDetector.Listener() {
            // The movement preference is read once, when the listener is created in setupFields.
            // Later changes take effect only on a new view.
            public final boolean showMovement = mSettingsHelper.isShowMovementState();

            @Override
            public void onMotionDetected(SensorEvent event, float acceleration, boolean isMoving) {
                if (!showMovement) return;
                mMotionDetectionTextView.setText("Acceleration: ["
                        + String.format("%.3f",event.values[0]) + ","
                        + String.format("%.3f",event.values[1]) + ","
                        + String.format("%.3f",event.values[2]) + "] "
                        + String.format("%.3f",acceleration));

                mMotionDetectionTextView.setTextColor(isMoving ? Color.RED : Color.WHITE);
            }
        };
        mMotionDetectionTextView = (TextView) findViewById(R.id.motion_detection_tv);

        mCmsUpdaterLogTextView = (TextView) findViewById(R.id.CmsUpdaterLogTextView);
        mCmsUpdaterLogTextView.setVisibility(View.INVISIBLE);

    }

    /**
     * Receives surface-view pixel coordinates, either from a touch or from the surface centre in
     * CropCenterTask.
     */
    public abstract void setCropCenter(int x, int y);

    /** The settings-loaded callback; FinishOnResult finishes its scanner. */
    abstract class FinishListener implements ResultCallback<String> {
        final ScannerActivityBase scanner = ScannerActivityBase.this;
    }

    abstract class ShootClickListener implements View.OnClickListener {
        final ScannerActivityBase scanner = ScannerActivityBase.this;
    }

    /** The capture result callback of the shoot button. */
    abstract class ShareResultHandler implements ResultCallback<ArrayList<File>> {
        final ShootClickListener outer;

        ShareResultHandler(ShootClickListener outer) {
            this.outer = outer;
        }
    }

    /**
     * Handles only ACTION_DOWN on the camera surface. It may move the crop centre, asks for touch
     * focus, draws the focus square at the touch clamped to the surface, and schedules its hiding.
     * It also resets exposure compensation to 0 and records the hold time, which pauses continuous
     * stepping.
     */
    public final class FocusTouchListener implements View.OnTouchListener {
        final ScannerActivityBase scanner = ScannerActivityBase.this;
        public final CropCenterTask cropCenterTask = new CropCenterTask();
        public final HideFocusRectTask hideFocusRectTask = new HideFocusRectTask();

        public FocusTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == null || event == null) {
                return false;
            }

            // Any other action returns false, so moves and releases are not consumed.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }

            {
                String s = mSettingsHelper.isC2ApiEnabled() ? "c2_touch_marker_to_change_crop_area" : "touch_marker_to_change_crop_area";
                boolean isTouchMarkerToChangeCropAreaEnabled = mSettingsHelper.getSdkPrefs().getBoolean(s, false);
                if (isTouchMarkerToChangeCropAreaEnabled) {
                    double touchX = event.getX();
                    double touchY = event.getY();
                    Log.info(TAG, "Setting crop center: x=" + touchX + "  y=" + touchY);

                    int x = (int) touchX;
                    int y = (int) touchY;
                    setCropCenter(x, y);

                    updateCropMarker(touchX, touchY);

                    // reset crop
                    mHandler.removeCallbacks(cropCenterTask);
                    mHandler.postDelayed(cropCenterTask, 6000L);
                }
            }

            // Touch focus is attempted only while isAutoFocusSupported is true and the focus
            // preference allows it. Removing the pending hide task keeps it from resetting this focus.
            if (CameraContainer.getInstance().isAutoFocusSupported()) {
                String s = mSettingsHelper.isC2ApiEnabled() ? "c2_touch_marker_to_focus" : "touch_marker_to_focus";
                boolean isTouchMarkerToFocusEnabled = mSettingsHelper.getSdkPrefs().getBoolean(s, true);
                if (isTouchMarkerToFocusEnabled) {
                    // The pending hide task is removed so that it cannot clear this new focus with
                    // onTouchFocus(null, null).
                    mHandler.removeCallbacks(hideFocusRectTask);
                    CameraContainer.getInstance().onTouchFocus(v, event);
                }
            }

            double touchX = event.getX();
            double touchY = event.getY();
            int w = mSurfaceView.getWidth();
            int h = mSurfaceView.getHeight();

            // update focus UI
            FrameLayout focusRect = (FrameLayout) mRootView.findViewById(R.id.focusRect);
            int frameWidth = focusRect.getLayoutParams().width;
            int frameHeight = focusRect.getLayoutParams().height;

            // The square is centred on the touch and clamped inside the surface. With width 1080,
            // a side of 216 and touch x 1000, the left edge is 892, and since 892 + 216 exceeds
            // 1080 it becomes 864.
            int frameX = (int) (touchX - frameWidth / 2);
            if (frameX < 0) {
                frameX = 0;
            } else if (frameX + frameWidth > w) {
                frameX = w - frameWidth;
            }

            int frameY = (int) (touchY - frameHeight / 2);
            if (frameY < 0) {
                frameY = 0;
            }
            if (frameY + frameHeight > h) {
                frameY = h - frameHeight;
            }

            focusRect.setTranslationX(frameX);
            focusRect.setTranslationY(frameY);

            focusRect.setAlpha(1f);
            focusRect.setVisibility(View.VISIBLE);

            // hide UI
            mHandler.postDelayed(new FocusRectRunnable(this), 1000L);
            // This delayed task is removed again only by a later touch that takes the focus
            // branch.
            mHandler.postDelayed(hideFocusRectTask, 6000L);
            // The continuous branch of updateCameraManualExposure waits mExposureSmartDelay from
            // this moment before stepping again.
            mLastExposureSmartHold = Calendar.getInstance().getTimeInMillis();

            if (CameraContainer.getInstance().getExposureCompensation() != 0) {
                CameraContainer.getInstance().setExposureCompensation(0);
            }

            return true;
        }

        /**
         * Places the crop rectangle of mReqWidth by mReqHeight around the point, clamped like the
         * focus square. It stores the rectangle in cropRect and moves markerFrame there through
         * margins. When displayCropArea is off it only hides the view.
         */
        public final void updateCropMarker(double touchX, double touchY) {
            if (mCropMarkerView != null) {
                if (mSettingsHelper.displayCropArea) {
                    CropMarkerView view = mCropMarkerView;
                    int reqWidth = mReqWidth;
                    int reqHeight = mReqHeight;
                    int w = mSurfaceView.getWidth();
                    int h = mSurfaceView.getHeight();
                    view.setVisibility(View.VISIBLE);

                    // With mReqWidth 400 and a touch at x 100, left would be -100 and is clamped
                    // to 0, giving a rectangle from 0 to 400.
                    int left = (int) (touchX - reqWidth / 2);
                    if (left < 0) {
                        left = 0;
                    } else if (left + reqWidth > w) {
                        left = w - reqWidth;
                    }

                    int top = (int) (touchY - reqHeight / 2);
                    if (top < 0) {
                        top = 0;
                    }
                    if (top + reqHeight > h) {
                        top = h - reqHeight;
                    }

                    view.cropRect = new Rect(left, top, left + reqWidth, top + reqHeight);
                    view.invalidate();
                    ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(reqWidth, reqHeight);
                    params.setMargins(left, top, 0, 0);
                    view.markerFrame.setLayoutParams(params);
                    view.markerFrame.setVisibility(View.VISIBLE);
                } else {
                    mCropMarkerView.setVisibility(View.INVISIBLE);
                }
            }

            SettingsHelper.ScannerViewMode mode = mSettingsHelper.getScannerViewMode();

            switch (mode) {
                case DeviceTester:
                    break;

                case Normal:
                    break;
            }
        }

        /**
         * It checks only isFinishing before hiding the square and clearing touch focus with null
         * arguments.
         */
        public final class HideFocusRectTask implements Runnable {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                mRootView.findViewById(R.id.focusRect).setVisibility(View.GONE);
                CameraContainer.getInstance().onTouchFocus(null, null);
            }
        }

        public final class CropCenterTask implements Runnable {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (mSurfaceView != null) {
                    int w = mSurfaceView.getWidth();
                    int h = mSurfaceView.getHeight();

                    // Integer division gives the centre, so a surface 1081 px wide centres the
                    // crop at x 540.
                    double x = w / 2;
                    double y = h / 2;
                    setCropCenter((int) x, (int) y);

                    updateCropMarker(x, y);
                }
            }
        }
    }

    /**
     * A single instance serves as the surface touch listener and owns the crop and hide tasks that
     * onFrameProcessComplete runs during initialization.
     */
    private FocusTouchListener mFocusUpdater = new FocusTouchListener();

    /**
     * Motion wins over the gate: while skipOnMotion is set and the device is moving, frames are
     * rejected even when processing is enabled.
     */
    private synchronized boolean shouldProcessFrame() {
        final boolean shouldSkip = skipOnMotion && MotionDetector.getInstance().isMoving();
        if (shouldSkip) return false;
        return mShouldProcessFrame;
    }

    /**
     * The decor view's drawing cache is enabled only around the createBitmap call and switched off
     * again before returning.
     */
    private Bitmap takeScreenshot() {
        View view = getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Modes 1 and 2 size the cropped surface to the request width and height and show its wrapper;
     * any other mode hides the wrapper. Exceptions, such as layout params of another type, are
     * logged and swallowed.
     */
    private void updateCroppedSurfaceView(final int mode) {
        try {

            if (mode == 1 || mode == 2) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mCroppedSurfaceView.getLayoutParams();
                param.width = mReqWidth;
                param.height = mReqHeight;
                mCroppedSurfaceView.setLayoutParams(param);

                if (mCroppedSurfaceViewWrapper.getVisibility() != View.VISIBLE)
                    // show surface view
                    mCroppedSurfaceViewWrapper.setVisibility(View.VISIBLE);
            } else {
                mCroppedSurfaceViewWrapper.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "Error updating mCroppedSurfaceViewWrapper", e);
        }
    }

    /**
     * The pending enabler is removed first; otherwise a delayed enable could reopen the gate after
     * this call.
     */
    public synchronized void disableFrameProcess() {
        mHandler.removeCallbacks(mProcessFrameEnabler);
        mShouldProcessFrame = false;
    }

    /**
     * The flag is never set directly. Even with a delay of 0 it flips only when the handler runs
     * the enabler, and each call replaces any pending one. For example, enable(2000) followed by
     * enable(0) opens the gate almost at once.
     */
    public synchronized void enableFrameProcess(long delay) {
        mHandler.removeCallbacks(mProcessFrameEnabler);

        mHandler.postDelayed(mProcessFrameEnabler, delay);
    }

    /**
     * Zeroes the counters behind the averages and blanks the four readouts, so a resume starts
     * fresh statistics.
     */
    private void resetFPS() {
        mProcessesFramesCounter = 0;
        mTotalProcessDuration = 0;
        mTotalAnalyzeDuration = 0;
        mAvgProcessTimeTextView.setText("");
        mAvgAnalyzeTimeTextView.setText("");
        mCurrFrameAnalyzeDurationTextView.setText("");
        mFpsTextView.setText("");
    }

    /**
     * The skip key is "33" followed by the 9 characters that MARKER_CELLS selects from the
     * 16-digit cell string. A marker in ignore_markers returns before the beep and re-enables
     * frame processing after 2 s.
     */
    private void onScan(final FrameState frame) {
        // Runs on the UI handler after onFrameProcessComplete has closed the gate. Every exit must
        // lead to a reopen, either directly through enableFrameProcess or through
        // onHandleMarkerComplete.
        MarkerInfo info = MarkerInfo.create(frame.samples, MarkerInfo.InputArrayType.Full4CVPs32bytes);

        SharedPreferences persistentPrefs = mSettingsHelper.getPersistentPrefs();
        Set<String> skipMarkers = persistentPrefs.getStringSet("ignore_markers", null);

        // The cell string is built from the cells that INDEX_PAIRS selects, taken in order, each
        // appended as its decimal value.
        int[] sub =new int[16];
        for(int i =0; i< 16; i++){
            sub[i] = info.cells[MarkerInfo.INDEX_PAIRS[i]];
        }
        StringBuilder builder = new StringBuilder(16);
        for(int i =0; i< 16; i++){
            builder.append(sub[i]);
        }
        String cellDigits = builder.toString();
        int[] markerCells = MarkerInfo.MARKER_CELLS;
        StringBuilder skipKey = new StringBuilder(11);
        skipKey.append("33");
        for(int i =0; i<9; i++){
            skipKey.append(cellDigits.charAt(markerCells[i]));
        }
        if (skipMarkers != null && skipMarkers.contains(skipKey.toString())) {
            enableFrameProcess(2000L);
            return;
        }

        // The beep and vibration happen only after the skip-list check, so ignored markers stay
        // silent.
        beepAndVibrate();
        int markerViewMode = mSettingsHelper.markerViewMode;

        // Mode 1 paints the marker colours into mMarkerImage and shows it. Mode 2 shows the
        // multi-marker view from the core log only when continuous detections are off. Any other
        // mode changes no view.
        switch (markerViewMode) {
            case 1:
                info.applyColors(mMarkerImage);
                mMarkerImage.setVisibility(View.VISIBLE);
                break;

            case 2:
                if (!mSettingsHelper.continuousOptionalDetections) {
                    if (frame.coreLog != null && frame.coreLog.length() > 0) {
                        mViewMultipleMarkers.showMarkers(frame.coreLog);
                        mViewMultipleMarkers.root.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;

        }

        // see if user asked for test mode
        boolean isTestModeRequested = mSettingsHelper.getSdkPrefs().getBoolean("Test_Mode_On_Off", false);
        // A test-mode marker without a comma, such as "abc", turns test mode off with a warning.
        // Otherwise the stored setting is left unchanged.
        if (isTestModeRequested) {
            String testModeMarker = mSettingsHelper.getSdkPrefs().getString("test_mode_marker", "");

            int splitIndex = testModeMarker.indexOf(",");
            int codesLength = testModeMarker.length();
            if (splitIndex < 0 || splitIndex >= codesLength) {
                Log.warn(TAG, "Illegal getTestModeMarker:" + testModeMarker + ", disabling test mode");
                mSettingsHelper.getSdkPrefs().edit().putBoolean("Test_Mode_On_Off", false).apply();
            }

        }

        // we have a marker. load WebAd
        String applicationContextId = mSettingsHelper.getApplicationContextId();
        // A null, empty or "0" context id, or web ads switched off, skips loading and only
        // re-enables processing after 2 s. Otherwise onHandleMarkerComplete re-enables it after
        // the load.
        if (applicationContextId != null && applicationContextId.length() != 0 && !applicationContextId.equals("0")) {

            if (SettingsHelper.getInstance().isWebAdEnabled()) {
                // The frame and the parsed marker info go to WebAdLoader. The progress bar shows
                // only when "LoadingIndicator" is on (default true).
                MarkerData markerData = new MarkerData();
                markerData.timing= frame;
                markerData.markerInfo = info;

                if (mSettingsHelper.getBooleanPref(true, "LoadingIndicator")) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                if (WebAdLoader.instance == null) {
                    WebAdLoader.instance = new WebAdLoader();
                }
                WebAdLoader.loadWebAd(markerData, getActivity(), onHandleMarkerComplete);
            } else {
                enableFrameProcess(2000L);
            }


        } else {

            enableFrameProcess(2000L);
        }
    }

    /**
     * Runs the shoot button's click handler, so the same waiting toasts and takePicture call
     * follow.
     */
    public void capture() {
        mShootBtn.callOnClick();
    }

    private void onBarcodeScan(final FrameState frame) {
        beepAndVibrate();

        Log.info(TAG, "onBarcodeScan");

        Brilanex.getInstance().getBrilanexScannerCallback().onMarkerDetect(frame.barcodeFormat, frame.barcodeText, null);

        HashMap<String, Object> map = new HashMap<String,Object>();
        map.put("MarkerValue", "Code");
        JSONObject params = new JSONObject();
        try {
            params.put("CodeMarkerValue", frame.barcodeText);
        } catch (JSONException e) {
        }
        map.put("Parameters", params);
        EventLogger.getInstance().sendEvent("DetectedCodeMarker", map);

        // When the host has its own callback, handling ends after forwarding and logging, and this
        // method does not reopen the gate.
        if(!Brilanex.getInstance().isDefaultScannerCallback)
        {
            return;
        }
        String code = frame.barcodeText;
        try {
            String url = code.trim();
            if (Patterns.WEB_URL.matcher(url.toLowerCase()).matches()) {
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
            } else {
                // A code that is not a URL is thrown as an exception so that it reaches the same
                // fallback as a failed launch.
                throw new Exception(url + " is not a valid url");
            }

        } catch (Exception e) {
            // A non-URL code shows a toast and waits 2 s before scanning resumes. A null barcodeText
            // waits 500 ms.
            long duration;
            if (frame.barcodeText != null) {
                Toast.makeText(getContext(), "Barcode: " + frame.barcodeText, Toast.LENGTH_SHORT).show();
                duration = 2000L;
            } else {
                duration = 500L;
            }
            enableFrameProcess(duration);
        }
    }

    /**
     * The photo is the data list's first file; the settings copy (_prf.gif) and the engine log
     * (_log.txt) are found by their endings, and one the list lacks is not uploaded. The toast
     * appears before the uploads, which run on a background thread.
     */
    public void processTroubleshootInfo() {

        // The view mode goes back to Normal before the uploads start.
        mSettingsHelper.setScannerViewMode(SettingsHelper.ScannerViewMode.Normal);

        // The file list that collectTroubleshootInfo stored under "data". The first element is
        // uploaded as the photo, so the list must not be empty.
        final ArrayList<File> files = (ArrayList<File>) troubleshootInfo.get("data");

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String imageUrl = WebHelper.uploadToS3(files.get(0), "Photo.png");
                String settingsUrl = uploadEndingWith(files, "_prf.gif", "Settings.xml");
                String engineLogUrl = uploadEndingWith(files, "_log.txt", "Engine.log");

                HashMap<String, Object> map = new HashMap<String, Object>();
                JSONObject params = new JSONObject();

                // A missing report key gives null, and org.json's put treats a null value as
                // removal, so the parameter is left out. A file that uploadEndingWith did not find
                // is omitted the same way.
                try {
                    params.put("image", imageUrl);
                    params.put("settings", settingsUrl);
                    params.put("engineLog", engineLogUrl);

                    String[] reportParams = new String[]{"fullName", "email", "description"};
                    for (String param : reportParams) {
                        params.put(param, troubleshootInfo.get(param));
                    }
                } catch (JSONException e) {
                }

                map.put("Parameters", params);
                EventLogger.getInstance().sendEvent("REPORT_A_PROBLEM", map);
            }
        });

        Toast.makeText(getContext(), "Thank you!", Toast.LENGTH_LONG).show();
        thread.start();
    }

    /**
     * Uploads only the first file whose name ends with the given suffix and returns its upload
     * result. It returns null when no name matches.
     */
    private static String uploadEndingWith(ArrayList<File> files, String ending, String key) {
        for (File file : files)
            if (file.getName().endsWith(ending))
                return WebHelper.uploadToS3(file, key);
        return null;
    }

    /**
     * Builds the report map with this fragment as "delegate", the files as "data", and the user's
     * email and name. The name joins first and last with a space, so "A" and "B" give "A B", and a
     * last name alone gives "B". The map is wrapped in a binder inside the intent, and
     * TroubleshootScreenshotActivity is started for a result.
     */
    final void collectTroubleshootInfo(final ArrayList<File> files) {
        troubleshootInfo = new HashMap<String, Object>();
        troubleshootInfo.put("delegate", this);
        troubleshootInfo.put("data", files);

        if (Brilanex.getInstance().userInfo.get("email") != null) {
            troubleshootInfo.put("email", Brilanex.getInstance().userInfo.get("email"));
        }
        if (Brilanex.getInstance().userInfo.get("firstName") != null) {
            troubleshootInfo.put("fullName", Brilanex.getInstance().userInfo.get("firstName"));
        }
        if (Brilanex.getInstance().userInfo.get("lastName") != null) {
            troubleshootInfo.put("fullName", (troubleshootInfo.containsKey("fullName") ? troubleshootInfo.get("fullName") + " " : "")
                    + Brilanex.getInstance().userInfo.get("lastName"));
        }

        Bundle bundle = new Bundle();
        bundle.putBinder("troubleshootInfo", new ObjectWrapperForBinder(troubleshootInfo));

        Intent i = new Intent(getActivity(), TroubleshootScreenshotActivity.class);
        i.putExtras(bundle);
        startActivityForResult(i, 190);
    }

    /**
     * Subclasses capture frames and report the saved files, or an error, through the given
     * callback. The shoot button and capture both lead here.
     */
    public abstract void takePicture(ResultCallback<ArrayList<File>> frameSaveListener);
}
