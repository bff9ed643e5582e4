/*
 * Acts as the host app in tests. It records every callback of the five SDK interfaces as a short
 * string in calls. init resets the SDK's static singletons by reflection before starting the SDK,
 * so each test begins with a fresh SDK that reports to a new host. Tests read calls by index or by
 * content, so the order in which callbacks arrive is part of what they check.
 */
package com.brilanex.sdk;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;

/** The host app's part in tests: a recording callback, and fresh SDK singletons per test. */
public class TestHost implements BrilanexInitCallback, BrilanexModeCallback, BrilanexScannerCallback,
        BrilanexMarkerContentCallback, BrilanexEventCallback {

    /**
     * Callbacks are appended in arrival order as prefixed strings such as "success", "failed:"
     * plus the message, or "mode:Normal->Troubleshoot".
     */
    public final List<String> calls = new ArrayList<>();

    /**
     * Pairs of class name and static field name that init clears. Each class must exist and
     * declare the field, or Class.forName or getDeclaredField throws and init fails.
     */
    private static final String[][] SINGLETONS = {
            {"com.brilanex.sdk.Brilanex", "mInstance"},
            {"com.brilanex.app_sdk.activities.BrilanexSdk", "initialized"},
            {"com.brilanex.app_sdk.data.GlobalData", "instance"},
            {"com.brilanex.app_sdk.data.SettingsHelper", "This"},
            {"com.brilanex.app_sdk.data.DataManager", "mInstance"},
            {"com.brilanex.app_sdk.data.RecentScansContainer", "mInstance"},
            {"com.brilanex.app_sdk.model.WebHelper", "instance"},
            {"analytics.events.EventLogger", "instance"},
            {"app.endpoints.EndpointConfig", "INSTANCE"},
            {"app.ui.DialogFactory", "instance"},
            {"app.marker.WebAdLoader", "instance"},
            {"com.brilanex.analyzer.camera.CameraContainer", "instance"},
            {"com.brilanex.analyzer.camera.Camera1Container", "singleton"},
            {"com.brilanex.analyzer.camera.Camera2Container", "singleton"},
    };

    /** Clears the SDK's singletons, then inits the SDK as a host app does. */
    public static TestHost init(String token) throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Boolean fields become false and all others null; the cast keeps the conditional's
            // type as Object.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        TestHost host = new TestHost();
        // The SDK is started only after the reset, so it builds its singletons anew with this host
        // as the callback.
        Brilanex.init((Application) RuntimeEnvironment.getApplication(), token, host);
        return host;
    }

    public static void idleMain() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Override public void onBrilanexAppLoadSuccess() { calls.add("success"); }
    @Override public void onBrilanexAppLoadFailed(String message) { calls.add("failed:" + message); }
    @Override public void brilanexError(Error error) { calls.add("error:" + error.getMessage()); }
    @Override public void permissionError(String permissionName, String reason) { calls.add("permission:" + permissionName + ":" + reason); }
    @Override public void onModeChange(com.brilanex.app_sdk.data.SettingsHelper.ScannerViewMode previousMode,
                                       com.brilanex.app_sdk.data.SettingsHelper.ScannerViewMode newMode) { calls.add("mode:" + previousMode + "->" + newMode); }
    @Override public void onMarkerDetect(String markerType, String data, String error) { calls.add("detect:" + markerType + ":" + data + ":" + error); }
    @Override public void onMarkerContent(String markerId, JSONObject parameter) { calls.add("content:" + markerId); }
    @Override public void onBrilanexEvent(String eventId, String data) { calls.add("event:" + eventId); }
}
