/*
 * Builds analytics events and hands them to the events client for dispatch. The three log methods
 * put an optional marker id under "MarkerValue" and pass their map to sendEvent, catching and
 * logging any exception so the caller's flow continues. sendEvent mutates that map: it adds app,
 * organisation, environment, SDK and app-version fields, merges custom properties, turns the map
 * into a JSONObject, copies it and runs an EventDispatch. The dispatch is posted to the client's
 * events handler thread, or run inline when already on that thread. The settings helper and an
 * optional event callback are shared state read by other code through the singleton.
 */
package analytics.events;

import android.text.TextUtils;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexEventCallback;

import app.endpoints.EndpointConfig;
import app.endpoints.EventDispatch;
import app.endpoints.EventsHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventLogger {
  /**
   * Key for the marker id in every payload built here; WebAdLoader writes the same literal key for
   * ViewContent.
   */
  private final static String MarkerValue = "MarkerValue";
  public final SettingsHelper settings = SettingsHelper.getInstance();
  /**
   * Set from outside; WebAdTask reads it to forward ViewContent to the host app.
   */
  public BrilanexEventCallback eventCallback = null;

  public static EventLogger instance;

  /**
   * Lazily creates the single instance on first call and returns it on every later call.
   */
  public static EventLogger getInstance() {
    if (instance == null)
      instance = new EventLogger();
    return instance;
  }

  public void logErrorMarkerContent(String markerId) {
    try {
      final HashMap<String, Object> params = new HashMap<>();
      // A null or empty marker id is left out of the payload rather than sent as an empty value.
      if (markerId != null && !markerId.isEmpty())
        params.put(MarkerValue, markerId);
      sendEvent("ErrorMarkerContent", params);
    } catch (Exception exception) {
      Log.errorWithThrowable("LogEventsCollector", "Error in LogEventsCollector.ErrorMarkerContent", exception);
    }
  }

  public void logMarkerEvent(String markerId, String eventName, Map properties) {
    try {
      final HashMap<String, Object> params = new HashMap<>();
      if (markerId != null && !markerId.isEmpty())
        params.put(MarkerValue, markerId);
      // A null value here means org.json's put removes the key, so the dispatched event carries no
      // MarkerName.
      params.put("MarkerName", null);
      // Only the event name "ReplayMarker" gives origin "Replay"; every other name gives "Scan".
      // eventName must be non-null.
      params.put("MarkerOrigin", eventName.equals("ReplayMarker") ? "Replay" : "Scan");

      if (properties != null) {
        // Caller properties travel inside params; sendEvent merges them into the
        // "customProperties" JSON object.
        params.put("customPropertiesMap", properties);
      }
      sendEvent(eventName, params);
    } catch (Exception exception) {
      Log.errorWithThrowable("LogEventsCollector", "Error in LogEventsCollector.".concat(eventName), exception);
    }
  }

  public void logNetworkError(String markerId) {
    try {
      final HashMap<String, Object> params = new HashMap<>();
      if (markerId != null && !markerId.isEmpty())
        params.put(MarkerValue, markerId);
      sendEvent("ErrorMarkerNetworkConnection", params);
    } catch (Exception exception) {
      Log.errorWithThrowable("LogEventsCollector", "Error in LogEventsCollector.ErrorMarkerNetworkConnection", exception);
    }
  }

  /**
   * Mutates the caller's map, so it must be writable; the map is read again while building the
   * JSON event.
   */
  public void sendEvent(String type, HashMap<String, Object> params) {
    // With web ads off the value is null, which drops "appOrgUuid" from the JSON event; with them
    // on, a missing preference gives "not-resolved".
    String organisationId = settings.isWebAdEnabled()
        ? settings.getPersistentPrefs().getString("organization_uuid", "not-resolved")
        : null;
    params.put("appOrgUuid", organisationId);
    // The AppKey source follows the same web-ad switch as the organisation id.
    params.put("AppKey", settings.isWebAdEnabled() ? settings.getApplicationKey() : SettingsHelper.getInstance().getApplicationContextId());
    params.put("AppStoreID", GlobalData.getInstance().context.getPackageName());
    params.put("Event_name", type);
    params.put("Environment", settings.isWebAdEnabled()
        ? settings.getBrilanexAdEnv().getName()
        : "S3");
    // replace removes every "v", so a version name "v2.1.0" is sent as "2.1.0".
    params.put("SdkVersion", GlobalData.getInstance().context.getString(R.string.brilanex_lib_version_name).replace("v", ""));

    GlobalData versionData = GlobalData.getInstance();
    String versionName;
    try {
      versionName = versionData.context.getPackageManager()
          .getPackageInfo(versionData.context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      Log.errorWithThrowable(versionData.tag, "Failed to get application version number", e);
      // A failed version lookup still lets the event go out, with "Unknown" as AppVersion.
      versionName = "Unknown";
    }
    params.put("AppVersion", versionName);

    GlobalData buildData = GlobalData.getInstance();
    String versionCode = "Unknown";
    try {
      // The integer code becomes a string; on failure it keeps its "Unknown" default.
      versionCode = "" + buildData.context.getPackageManager()
          .getPackageInfo(buildData.context.getPackageName(), 0).versionCode;
    } catch (Exception e) {
      Log.errorWithThrowable(buildData.tag, "Failed to get application version code", e);
    }
    params.put("AppBuild", versionCode);

    try {
      // The comma-separated label becomes a JSON array, e.g. "a,b" gives ["a","b"]; if this throws
      // JSONException, the user id and custom properties below are skipped but the event is still
      // sent.
      params.put("customTags", new JSONArray(Brilanex.getInstance().customAdLabel.split(",")));
      params.put("appUserId", Brilanex.getInstance().getAppUserId());

      HashMap<String, Object> customPropertiesMap = new HashMap<>();
      if (params.get("customPropertiesMap") != null) {
        customPropertiesMap.putAll((Map) params.get("customPropertiesMap"));
      }
      if (Brilanex.getInstance().userInfo != null && Brilanex.getInstance().userInfo.size() > 0) {
        // userInfo is merged after the caller's properties, so on a shared key the userInfo value
        // wins.
        customPropertiesMap.putAll(Brilanex.getInstance().userInfo);
      }
      // "customProperties" is added only when the merged map holds at least one entry.
      if (customPropertiesMap.size() > 0) {
        JSONObject json = new JSONObject(customPropertiesMap);
        params.put("customProperties", json);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JSONObject event = new JSONObject();

    // Each key is copied on its own so one bad value drops only that key, with a log line, instead
    // of the whole event.
    for (String key : params.keySet()) {
      try {
        event.put(key, params.get(key));
      } catch (Exception exception) {
        Log.errorWithThrowable(
            "LogEventsCollector",
            "Error creating data for LogEventsCollector, name=\"" + type + "\"  key=\"" + key + "\"  value=\"" + params.get(key) + "\"",
            exception);
      }
    }

    EndpointConfig client = EndpointConfig.INSTANCE;
    long timestamp = System.currentTimeMillis();
    boolean ready;
    // An empty or null type is logged and the event is not dispatched.
    if (TextUtils.isEmpty(type)) {
      android.util.Log.e("com.events.api.EventsClient",
          "Argument eventType cannot be null or blank in logEvent()");
      ready = false;
    } else {
      ready = client.isReady("logEvent()");
    }
    if (ready) {
      // copy the event so later changes don't reach the dispatched one
      JSONArray names;
      try {
        names = event.names();
      } catch (ArrayIndexOutOfBoundsException e) {
        android.util.Log.e("com.events.api.Utils", e.toString());
        names = null;
      }
      // names() yields null for an object with no keys, which gives a zero-length key list here.
      int length = names != null ? names.length() : 0;
      String[] keys = new String[length];
      for (int i = 0; i < length; i++) {
        keys[i] = names.optString(i);
      }
      JSONObject eventCopy;
      try {
        // Builds a new JSONObject holding only the listed keys of event; if that throws, null is
        // dispatched instead.
        eventCopy = new JSONObject(event, keys);
      } catch (JSONException e) {
        android.util.Log.e("com.events.api.Utils", e.toString());
        eventCopy = null;
      }
      EventDispatch dispatch = new EventDispatch(client, type, eventCopy, null, null, timestamp);
      EventsHandler eventsThread = client.eventsHandler;
      // Off the handler thread the dispatch waits for the handler to be ready and is posted; on
      // that thread it runs at once.
      if (Thread.currentThread() != eventsThread) {
        eventsThread.waitUntilReady();
        eventsThread.handler.post(dispatch);
      } else {
        dispatch.run();
      }
    }
  }
}
