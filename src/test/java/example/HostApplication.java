/*
 * Stands in for a host app. On creation it starts the SDK with the token from the brilanex.token
 * system property, or demo-app-key if none is set, and passes itself as the callback. Each
 * callback prints one "[host]" line to standard output, so a run shows what the SDK reported and
 * in what order.
 */
package example;

import android.app.Application;

import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexEventCallback;
import com.brilanex.sdk.BrilanexInitCallback;
import com.brilanex.sdk.BrilanexMarkerContentCallback;
import com.brilanex.sdk.BrilanexModeCallback;
import com.brilanex.sdk.BrilanexScannerCallback;

import org.json.JSONObject;

/** The host app's part: it inits the SDK with its token and prints what the SDK tells it. */
public class HostApplication extends Application implements BrilanexInitCallback, BrilanexScannerCallback,
        BrilanexModeCallback, BrilanexMarkerContentCallback, BrilanexEventCallback {

    @Override
    public void onCreate() {
        super.onCreate();
        // The application itself is the callback object; it implements all five callback
        // interfaces.
        Brilanex.init(this, System.getProperty("brilanex.token", "demo-app-key"), this);
    }

    private static void print(String line) {
        // The "[host]" prefix separates these lines from the "[start]" lines that StartExample
        // prints.
        System.out.println("[host] " + line);
    }

    @Override public void onBrilanexAppLoadSuccess() { print("onBrilanexAppLoadSuccess"); }
    @Override public void onBrilanexAppLoadFailed(String message) { print("onBrilanexAppLoadFailed: " + message); }
    @Override public void brilanexError(Error error) { print("brilanexError: " + error.getMessage()); }
    @Override public void permissionError(String permissionName, String reason) { print("permissionError: " + permissionName + " " + reason); }
    @Override public void onMarkerDetect(String markerType, String data, String error) { print("onMarkerDetect: " + markerType + " " + data + " " + error); }
    @Override public void onModeChange(SettingsHelper.ScannerViewMode previousMode, SettingsHelper.ScannerViewMode newMode) { print("onModeChange: " + previousMode + " -> " + newMode); }
    /**
     * The parameter is printed with JSONObject's toString, or as "null" when none is given.
     */
    @Override public void onMarkerContent(String markerId, JSONObject parameter) { print("onMarkerContent: " + markerId + " " + parameter); }
    @Override public void onBrilanexEvent(String eventId, String data) { print("onBrilanexEvent: " + eventId + " " + data); }
}
