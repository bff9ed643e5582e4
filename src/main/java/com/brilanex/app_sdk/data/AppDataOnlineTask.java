/*
 * Fetches one app's marker data from the content server on a worker thread and hands the parsed
 * result to a callback on the global handler. The stored application token, when present, is added
 * as a query parameter. The server's invalid-token reply and every other exception end in the same
 * path, which posts null with the fixed no-data error.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;

final class AppDataOnlineTask implements Runnable {

    final ResultCallback callback;
    final String appId;
    final DataManager manager;
    /**
     * Fixed at construction, so callers get this one message whatever the cause; the cause itself
     * goes only to the log.
     */
    final Error fetchError;

    @Override
    public final void run() {

        try {
            WebHelper.HttpResult result = new WebHelper.HttpResult();
            if (appId == null || appId.length() == 0)
                throw new Exception("Fetching data skipped.  AppID =  " + appId);
            StringBuilder params = new StringBuilder(64);
            String token = manager.mSettingsHelper.getPersistentPrefs().getString(
                    "Application_Token", "");

            if (token != null && token.length() > 0) {
                params.append("?");
                params.append("AppToken=");
                params.append(token);
            }

            String applicationDataUrl = String.format("https://content.brilanex.com/%1$s/appMarkers.json", appId)
                    + params.toString();
            WebHelper.instance.stringFromUrlGet(result, applicationDataUrl);

            // The server reports a bad token as a normal body, so it is matched as the whole
            // string, ignoring case, and turned into an exception before parsing.
            if (result.content != null && result.content.equalsIgnoreCase("{\"error\":\"Invalid Application Token\"}")) {
                throw new Exception("Invalid Application Token: " + (token == null || token.length() == 0 ? "null" : token));
            }

            final ApplicationData data = manager.parseApplicationData(result);

            manager.mGlobalData.handler.post(new Runnable() {
                public final void run() {
                    callback.onResult(data, null);
                }
            });

        } catch (Exception e) {
            Log.errorWithThrowable("DataManager", "getAppDataOnline error: ", e);
            manager.mGlobalData.handler.post(new Runnable() {
                public final void run() {
                    callback.onResult(null, fetchError);
                }
            });
        }
    }

    public AppDataOnlineTask(ResultCallback callback, DataManager manager, final String appId) {
        this.manager = manager;
        this.appId = appId;
        this.callback = callback;
        fetchError = new Error("Error: Data not found - please check your internet connection");
    }
}
