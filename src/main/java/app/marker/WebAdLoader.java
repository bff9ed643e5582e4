/*
 * Fetches a marker's CMS content and acts on it. loadWebAd logs DetectedMarker for scanned markers
 * and starts a WebAdTask. The task's doInBackground fetches and parses the content into the
 * marker's webAdPage and rawJson. onPostExecute then reads those fields on the main thread. There
 * it rejects missing or "Error" content, sends ViewContent, notifies the marker content callback
 * and reports to the caller's callback. ActivityHost adapts a plain Activity to the
 * ActivityInterface that the task and action handler need.
 */
package app.marker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.brilanex.app_sdk.activities.ActivityInterface;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexEventCallback;

import app.config.ContentUrlResolver;
import analytics.events.EventLogger;
import app.state.FrameState;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a detected marker's CMS content, then either runs its immediate action or opens
 * BrilanexAdActivity.
 */
public final class WebAdLoader {
  public static WebAdLoader instance;

  public static void loadWebAd(
    MarkerData marker,
    Activity activity,
    ResultCallback<Void> callback
  ) {
    // Replayed markers skip the DetectedMarker event; getMarkerId computes and caches the id on
    // first use.
    if (!marker.replay) {
      EventLogger.getInstance().logMarkerEvent(marker.getMarkerId(), "DetectedMarker", null);
    }
    final WebAdTask task = new WebAdTask(
      marker,
      new ActivityHost(activity),
      callback
    );
    // AsyncTask runs doInBackground off the main thread, then onPostExecute on the main thread.
    task.execute();
  }

  public static final class ActivityHost
    implements ActivityInterface {

    public final Activity activity;

    public ActivityHost(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public ViewGroup getRootView() {
      // This host exposes no root view.
      return null;
    }

    private Dialog progressDialog;

    @Override
    public Dialog getProgressDialog() {
      // One progress dialog is created lazily per host and reused on later calls.
      if (progressDialog == null)
        progressDialog = new ProgressDialog(activity);
      return progressDialog;
    }

    /**
     * Answers at once through the callback, with a null error, from the current CALL_PHONE grant
     * state; nothing is asked of the user.
     */
    @Override
    public void requestPermission(
      String permission,
      ResultCallback<Boolean> callback
    ) {
      // TODO: use permissions
      callback.onResult(ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED,
        null);
    }
  }

  public static final class WebAdTask
    extends AsyncTask<Void, Void, Void> {

    public final MarkerData marker;

    /**
     * Filled by stringFromUrlGet; its content string is parsed into the marker.
     */
    public final WebHelper.HttpResult response = new WebHelper.HttpResult();
    public final ActivityInterface activityHost;

    /**
     * Never null (NoOpCallback if initialized with null).
     */
    public ResultCallback<Void> callback = new NoOpCallback();

    public static final class NoOpCallback implements ResultCallback<Void> {
      @Override
      public void onResult(Void result, Throwable error) {}
    }

    /**
     * @param callback If not null, called with null result and error
     * at most once.
     */
    public WebAdTask(
      MarkerData marker,
      ActivityInterface hostActivity,
      @Nullable ResultCallback<Void> callback
    ) {
      this.marker = marker;
      activityHost = hostActivity;
      // A null callback keeps the NoOpCallback, so later calls need no null checks.
      if (callback != null) {
        this.callback = callback;
      }
    }

    @Override
    public final Void doInBackground(Void... voids) {

      // The positional placeholders are filled in order with marker id, app key, custom label and
      // app user id.
      String urlMarkerContent = ContentUrlResolver.getCmsUrl()
          .concat("/rest/api/v1/content/marker/%1$s?appKey=%2$s&customLabel=%3$s&appUserId=%4$s");

      final String url = String.format(
        urlMarkerContent,
        marker.getMarkerId(),
        SettingsHelper.getInstance().getApplicationKey(),
        Brilanex.getInstance().customAdLabel,
        Brilanex.getInstance().getAppUserId());

      try {
        WebHelper.instance.stringFromUrlGet(response, url);
        // Any failure here is logged and leaves webAdPage and rawJson unset, which onPostExecute
        // reports as an error.
        marker.webAdPage = WebHelper.instance.getGson().fromJson(response.content, WebAdPage.class);
        marker.rawJson = response.content;
      } catch (Throwable e) {
        Log.errorWithThrowable("Brilanex", "WebAdTask doInBackground error", e);
      }
      return null;

    }

    @Override
    public final void onPostExecute(Void v) {
      super.onPostExecute(v);
      WebAdPage webAdPage = marker.webAdPage;
      // Metadata present means the CMS returned its "Error" placeholder page, logged as a content
      // error; otherwise it counts as a network error. The callback then gets an error and nothing
      // is shown.
      if (isUndefined(webAdPage)) {
        Log.error("Brilanex", "webAdPag Error or empty webAdPage.metadata");
        if (webAdPage != null && webAdPage.metadata != null)
          EventLogger.getInstance().logErrorMarkerContent(marker.getMarkerId());
        else
          EventLogger.getInstance().logNetworkError(marker.getMarkerId());
        callback.onResult(null, new Error("Error - data not found"));
        return;
      }

      EventLogger eventLogger = EventLogger.getInstance();
      // ViewContent is sent only with web ads enabled, and its failures are logged without
      // stopping the content from being shown.
      if (eventLogger.settings.isWebAdEnabled()) {
        try {
          Gson gson = new Gson();
          HashMap<String, Object> params = new HashMap<>();
          params.put("MarkerValue", marker.getMarkerId());
          // the event callback only gets the marker value
          String callbackJson = gson.toJson(params);
          WebAdPage loadedPage = marker.webAdPage;
          if (loadedPage != null && loadedPage.metadata != null) {
            HashMap<String, Object> props = new HashMap<>();
            props.put("MarkerOrigin", marker.replay ? "Replay" : "Scan");
            try {
              // Metadata values are copied as strings; a parse error stops copying, keeps the keys
              // read so far, and MarkerOrigin is still added.
              JSONObject jsonObject = new JSONObject(marker.rawJson).getJSONObject("metadata");
              Iterator<String> keysIterator = jsonObject.keys();
              while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                props.put(key, jsonObject.getString(key));
              }
            } catch (JSONException ignore) {}
            params.putAll(props);
          }
          FrameState timing = marker.timing;
          if (timing != null) {
            // Load time is now minus the scan start, e.g. start 1000 and now 3500 gives 2500 ms; a
            // start of 0 gives 0.
            params.put("BrilanexAdLoadTime",
                timing.startMillis != 0L ? Calendar.getInstance().getTimeInMillis() - timing.startMillis : 0L);
          }
          eventLogger.sendEvent("ViewContent", params);
          BrilanexEventCallback eventCallback = eventLogger.eventCallback;
          if (eventCallback != null) {
            eventCallback.onBrilanexEvent("ViewContent", callbackJson);
          }
        } catch (Exception exception) {
          Log.errorWithThrowable("LogEventsCollector", "Error in LogEventsCollector.ViewContent", exception);
        }
      }

      // The host's marker content callback gets the metadata object only when a content type is
      // set; JSON errors are ignored.
      if (webAdPage.metadata.contentType != null) {
        if (Brilanex.getInstance().getBrilanexMarkerContentCallback() != null) {
          try {
            JSONObject json = new JSONObject(marker.rawJson);
            JSONObject metaContentJson = json.getJSONObject("metadata");
            Brilanex.getInstance().getBrilanexMarkerContentCallback().onMarkerContent(marker.getMarkerId(), metaContentJson);
          } catch (JSONException ignore) {
          }
        }
      }

      // IMMEDIATE_ACTION runs only the first action of the first page; any other content type
      // opens BrilanexAdActivity with the raw JSON.
      if (webAdPage.metadata.contentType != null
        && webAdPage.metadata.contentType.equalsIgnoreCase("IMMEDIATE_ACTION")) {
        final ActionSetActionHandler handler = new ActionSetActionHandler();
        boolean ran = false;
        try {
          // A missing page or actions array throws here and is logged.
          final WebAdAction[] actions = webAdPage.pages[0].actions;
          if (actions.length > 0) {
            final WebAdAction action = actions[0];
            handler.handleAction(activityHost, action, marker);
            ran = true;
          }
        } catch (Throwable e) {
          Log.errorWithThrowable("Brilanex", "Failed to handle IMMEDIATE_ACTION", e);
        }
        // With no action to run, or one that threw, the callback gets an error. handleAction's
        // false is no failure by itself: a Data action that handed its data over returns it too.
        if (!ran) {
          callback.onResult(null, new Error("Failed to handle IMMEDIATE_ACTION"));
          return;
        }
      } else {
        // Any other content type opens BrilanexAdActivity, passing marker id, replay flag and the
        // raw content JSON.
        final Intent intent = new Intent(activityHost.getActivity(), BrilanexAdActivity.class);
        intent.putExtra("markerId", marker.getMarkerId());
        intent.putExtra("isReplay", marker.replay);
        intent.putExtra("webAdPage", marker.rawJson);
        activityHost.getActivity().startActivity(intent);
      }

      // Success is reported after the immediate action ran or the activity was started.
      callback.onResult(null, null);
    }

    /**
     * True for a missing page or metadata, or when campaign, content and campaign group names all
     * equal "Error" ignoring case. For example "error", "ERROR" and "Error" give true, but if any
     * one name differs the result is false.
     */
    private boolean isUndefined(WebAdPage webAdPage) {
      if (webAdPage == null || webAdPage.metadata == null) return true;

      if ("Error".equalsIgnoreCase(webAdPage.metadata.campaignName)
          && "Error".equalsIgnoreCase(webAdPage.metadata.contentName)
          && "Error".equalsIgnoreCase(webAdPage.metadata.campaignGroupName)) {
        return true;
      }
      return false;
    }
  }

}
