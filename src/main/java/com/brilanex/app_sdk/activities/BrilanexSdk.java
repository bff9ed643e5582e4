/*
 * Holds the SDK's per-instance settings and host callbacks, and runs setup. initInitializer stores
 * the callbacks, checks the token, builds the GlobalData, web and image-loader singletons, saves
 * the token, loads data and creates the events client once per process. It then reports success or
 * failure to the init callback, once per call. Other methods read the stored callbacks or
 * settings, and raiseError moves to the main thread before telling the host.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataInitializer;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.BrilanexEventCallback;
import com.brilanex.sdk.BrilanexInitCallback;
import com.brilanex.sdk.BrilanexMarkerContentCallback;
import com.brilanex.sdk.BrilanexModeCallback;
import com.brilanex.sdk.BrilanexScannerCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

import analytics.events.EventLogger;
import app.endpoints.EndpointConfig;
import app.endpoints.EventsLifecycleCallbacks;

/**
 * The SDK's state behind the public Brilanex facade. The host hands its callbacks only through
 * init: the init callback may also implement the scanner, mode, marker-content and event callbacks.
 */
public class BrilanexSdk {

    private static final String TAG = "BrilanexSdk";
    private static final String DEFAULT_EVENTS_URL = "https://events.example/v1/events-collection";

    /**
     * Static, unlike the fields below, so every instance shares it, and it stays true once any
     * init succeeds.
     */
    private static boolean initialized = false;

    public String appUserId;
    public int beepResId = R.raw.beep;
    public Map<String, ?> userInfo = new HashMap<>();
    public View overlayView;
    public String customAdLabel = "";
    /** True while the running scanner is its own scanner callback (the host gave none). */
    public boolean isDefaultScannerCallback = true;

    /**
     * A shared no-op that is returned in place of a null scanner callback.
     */
    private static final BrilanexScannerCallback NO_SCANNER_CALLBACK = (markerType, data, error) -> { };

    private BrilanexInitCallback initCallback;
    private BrilanexScannerCallback scannerCallback;
    private BrilanexModeCallback modeCallback;
    private BrilanexMarkerContentCallback markerContentCallback;

    public static boolean isInitialized() {
        return initialized;
    }

    public void initInitializer(Application application, String token, BrilanexInitCallback callback) {
        // The callbacks are stored before the try, so they stay set even when init then fails.
        initCallback = callback;
        // One host object may implement several callback interfaces, and each matching cast fills
        // its own slot. For example, an init callback that also implements the scanner callback
        // marks the scanner as not default.
        if (callback instanceof BrilanexScannerCallback) {
            scannerCallback = (BrilanexScannerCallback) callback;
            isDefaultScannerCallback = false;
        }
        if (callback instanceof BrilanexModeCallback)
            modeCallback = (BrilanexModeCallback) callback;
        if (callback instanceof BrilanexMarkerContentCallback)
            markerContentCallback = (BrilanexMarkerContentCallback) callback;
        try {
            // A null or blank token goes to the catch below, so the host gets "Brilanex token is
            // missing" through onBrilanexAppLoadFailed.
            if (token == null || token.trim().isEmpty())
                throw new IllegalArgumentException("Brilanex token is missing");
            GlobalData globalData = new GlobalData();
            globalData.context = application;
            // A handler on the main looper, so tasks posted through it run on the UI thread.
            globalData.handler = new Handler(Looper.getMainLooper());
            GlobalData.instance = globalData;
            WebHelper.instance = new WebHelper(application);
            // The guard keeps any configuration that the host or an earlier init already set.
            if (!ImageLoader.getInstance().isInited())
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(application));
            // The token is the app key and the app token; it is stored before the data loads.
            SettingsHelper settings = SettingsHelper.getInstance();
            settings.getPersistentPrefs().edit().putString("Application_Key", token).apply();
            settings.getSdkPrefs().edit().putString("Application_Key", token).apply();
            settings.getPersistentPrefs().edit().putString("Application_Token", token).apply();
            new DataInitializer();

            // Only the first init that reaches this point creates the events client and registers
            // the lifecycle callbacks, so calling init again adds no second registration. A stored
            // collector URL takes the place of the default.
            if (EndpointConfig.INSTANCE == null) {
                String url = settings.getEventsCollectorUrl();
                EndpointConfig.INSTANCE = new EndpointConfig(url != null ? url : DEFAULT_EVENTS_URL);
                application.registerActivityLifecycleCallbacks(new EventsLifecycleCallbacks(EndpointConfig.INSTANCE));
            }
            if (callback instanceof BrilanexEventCallback)
                EventLogger.getInstance().eventCallback = (BrilanexEventCallback) callback;
            // Set only after every step above has succeeded; a failure leaves it as it was.
            initialized = true;
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "Brilanex init failed", e);
            if (callback != null)
                callback.onBrilanexAppLoadFailed(e.getMessage());
            return;
        }
        // The success call sits outside the try, so an exception thrown by the host's handler is
        // not turned into a load failure.
        if (callback != null)
            callback.onBrilanexAppLoadSuccess();
    }

    public void setBrilanexLogoVisibility(boolean visible) {
        // Before a successful init the call is ignored and nothing is stored.
        if (!initialized)
            return;
        SettingsHelper.getInstance().getSdkPrefs().edit().putBoolean("showPoweredByBrilanex", visible).apply();
    }

    public String getAppUserId() {
        return appUserId;
    }

    public int getBeepResId() {
        return beepResId;
    }

    public BrilanexInitCallback getBrilanexInitCallback() {
        return initCallback;
    }

    /** Never null: with no callback registered, detections reach no one. */
    public BrilanexScannerCallback getBrilanexScannerCallback() {
        return scannerCallback != null ? scannerCallback : NO_SCANNER_CALLBACK;
    }

    public void setBrilanexScannerCallback(BrilanexScannerCallback callback) {
        scannerCallback = callback;
    }

    public BrilanexModeCallback getBrilanexModeCallback() {
        return modeCallback;
    }

    public BrilanexMarkerContentCallback getBrilanexMarkerContentCallback() {
        return markerContentCallback;
    }

    /**
     * Reports the error text to the host's init callback on the main thread; with showToUser the
     * text is also shown as a toast.
     */
    public void raiseError(final int stringRes, final boolean showToUser) {
        // Posting puts the toast and the host callback on the main thread, so raiseError may be
        // called from any thread; the host gets the text wrapped in an Error.
        final GlobalData globalData = GlobalData.getInstance();
        globalData.getHandler().post(new Runnable() {
            @Override
            public void run() {
                String text = globalData.getContext().getString(stringRes);
                if (showToUser)
                    Toast.makeText(globalData.getContext(), text, Toast.LENGTH_LONG).show();
                if (initCallback != null)
                    initCallback.brilanexError(new Error(text));
            }
        });
    }

    /**
     * Switches the scanner mode; when the activity is the running scanner screen, its views follow.
     */
    public void setViewMode(Activity activity, SettingsHelper.ScannerViewMode mode) {
        // The mode is saved first, even when the activity is null or has no scanner fragment, so
        // getViewMode returns it afterwards.
        SettingsHelper.getInstance().setScannerViewMode(mode);
        // A null activity, or a fragment of another type, fails the instanceof test below, so no
        // view update runs.
        Fragment scanner = activity == null ? null : activity.getFragmentManager().findFragmentById(R.id.scanner_fragment);
        if (scanner instanceof ScannerActivityBase)
            ((ScannerActivityBase) scanner).updateScannerViewMode();
    }

    public SettingsHelper.ScannerViewMode getViewMode() {
        return SettingsHelper.getInstance().getScannerViewMode();
    }
}
