/*
 * Static entry point of the SDK, built over a single lazily created instance. init creates that
 * instance on first use and runs initialization again on each call, and the static setters write
 * straight into it, so init must come first. Other methods start a marker replay, report profile
 * values as events, and store scanner parameter overrides in the shared settings. They switch the
 * events endpoint when a web ad environment key is given.
 */
package com.brilanex.sdk;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.View;

import com.brilanex.app_sdk.activities.BrilanexSdk;
import com.brilanex.app_sdk.data.SettingsHelper;

import analytics.events.EventLogger;

import app.config.ContentUrlResolver;

import app.endpoints.EndpointConfig;

import app.marker.MarkerData;

import app.marker.WebAdLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brilanex extends BrilanexSdk {

    /**
     * The one instance. getInstance and setBrilanexLogoVisible throw while it is null, and the
     * other setters dereference it directly.
     */
    private static Brilanex mInstance;

    public static Brilanex getInstance() {
        if (mInstance == null)
            throw new RuntimeException("Brilanex is not initialized.\nPlease run " +
                    "Brilanex.init(Application application,int appID," +
                    "String appToken,BrilanexInitCallback callback) first");

        return mInstance;
    }

    /**
     * A second call keeps the instance and initializes it again with the new token and callback.
     * The logo is made visible after every call, which resets an earlier
     * setBrilanexLogoVisible(false).
     */
    public static void init(Application application, String brilanexToken, BrilanexInitCallback callback) {
        if (mInstance == null)
            mInstance = new Brilanex();

        mInstance.initInitializer(application, brilanexToken, callback);

        mInstance.setBrilanexLogoVisibility(true);
    }

    public static void setAppUserId(String userId) {
        mInstance.appUserId = userId;
    }

    public static void setDetectionSound(int resId) {
        mInstance.beepResId = resId;
    }

    public static void setBrilanexLogoVisible(boolean visible) {
        if (mInstance == null)
            throw new RuntimeException("Brilanex is not initialized.\nPlease run " +
                    "Brilanex.init(Application application,int appID," +
                    "String appToken,BrilanexInitCallback callback) first");
        mInstance.setBrilanexLogoVisibility(visible);
    }

    public static void setUserInfo(Map<String, ?> userInfo) {
        mInstance.userInfo = userInfo;
    }

    public static boolean isInitialized() {
        return BrilanexSdk.isInitialized();
    }

    public static void setOverlayView(View overlayView) {
        mInstance.overlayView = overlayView;
    }

    public static void performMarker(String markerId, Activity context, Map<String, Object> customData) {

        // The marker is flagged as a replay and logged as a ReplayMarker event with the caller's
        // custom data, which may be null.
        MarkerData data = new MarkerData();
        data.markerId = markerId;
        data.replay = true;
        EventLogger.getInstance().logMarkerEvent(data.getMarkerId(), "ReplayMarker", customData);
        // The shared loader is created on first use, before loadWebAd runs.
        if (WebAdLoader.instance == null) {
            WebAdLoader.instance = new WebAdLoader();
        }
        WebAdLoader.loadWebAd(data, context, null);
    }

    public static void performMarker(String markerId, Activity context) {
        performMarker(markerId, context, null);
    }

    public static void setCustomAdLabel(String customAdLabel) {
        // Entries are trimmed and sorted ignoring case, with duplicates kept: " b, A ,c" becomes
        // "A,b,c", and an empty string gives an empty label.
        final ArrayList<String> lables = new ArrayList<>(Arrays.asList(customAdLabel.split(",")));
        for (int i = 0; i < lables.size(); i++) {
            String trimmed = lables.get(i).trim();
            lables.set(i, trimmed);
        }
        Collections.sort(lables, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                return left.compareToIgnoreCase(right);
            }
        });
        mInstance.customAdLabel = TextUtils.join(",", lables);
    }

    public static void setDynamicProfileValue(String key, Object value) {

        HashMap<String, Object> event = new HashMap<>();
        // The event carries MarkerValue Code plus Parameters holding profile_updates, a one-item
        // array with property key, operation SET and the value.
        event.put("MarkerValue", "Code");

        JSONObject object;
        JSONArray array = new JSONArray();
        JSONObject parameters = new JSONObject();
        try {
            object = new JSONObject();
            object.put("property", key);
            object.put("operation", "SET");
            object.put("value", value);
            array.put(object);
            parameters.put("profile_updates", array);
        } catch (
                JSONException e) {
            // If a put fails, the stack trace is printed and the event is still sent with whatever
            // was added.
            e.printStackTrace();
        }
        event.put("Parameters", parameters);
        EventLogger.getInstance().sendEvent("PROFILE_MANAGEMENT", event);
    }

    public static void setMode(Activity activity, final SettingsHelper.ScannerViewMode mode) {
        mInstance.setViewMode(activity, mode);
    }

    public static SettingsHelper.ScannerViewMode getMode() {
        return mInstance.getViewMode();
    }

    public static void startTroubleshoot(Activity activity) {
        // Troubleshooting is another view mode, set through setMode.
        setMode(activity, SettingsHelper.ScannerViewMode.Troubleshoot);
    }

    public static void addScannerParams(String key, String value) {
        SettingsHelper settingsHelper = SettingsHelper.getInstance();
        // The map is created on first use; a repeated key replaces the earlier value.
        if (settingsHelper.overrides == null)
            settingsHelper.overrides = new HashMap<>();

        settingsHelper.overrides.put(key,value);
    }

    public static void setScannerParams(Map<String, String> parameterMap) {
        SettingsHelper settingsHelper = SettingsHelper.getInstance();
        // Replaces all earlier overrides, including those from addScannerParams, with a copy of
        // the given map.
        settingsHelper.overrides = new HashMap<>(parameterMap);
        // Only the presence of the key is checked; the environment is read back from the resolver
        // settings, not from the map value.
        if (parameterMap.containsKey("webad_env")) {
            EndpointConfig endpointConfig = EndpointConfig.INSTANCE;
            String eventsUrl;
            // pick the events endpoint for the configured web ad environment
            switch (ContentUrlResolver.settings.getBrilanexAdEnv()) {
                case QA:
                    eventsUrl = "https://events-gateway.qa.example/v1/events-collection";
                    break;
                case DEV:
                    eventsUrl = "https://events-gateway.dev.example/v1/events-collection";
                    break;
                default:
                    eventsUrl = "https://events.example/v1/events-collection";
                    break;
            }
            // Any environment other than QA or DEV gets the default endpoint.
            endpointConfig.eventsCollectorUrl = eventsUrl;
        }

    }
}
