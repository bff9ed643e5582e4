package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

  /**
   * Fetches one marker on a worker thread, posts a status event, then calls back on the GlobalData
   * handler.
   */
  final class MarkerFetchTask implements Runnable
  {
     final String markerId;
     final ResultCallback callback;
     final DataManager manager;
     /**
      * Set by the OfflineMarkerCallback form: the marker was not in the cached app data.
      */
     final boolean unknownMarker;
     
     @Override
     public final void run()
     {
        MarkerSet markerResultData = manager.fetchMarkerFromServer(markerId);
        if (unknownMarker) {
           // notify data manager
           if (markerResultData != null) {
              manager.sendDataUpdateStatus("Unknown marker success");
              manager.checkServerForDataUpdate(true);
           } else {
              manager.sendDataUpdateStatus("Unknown marker failed");
           }
        } else {
           manager.sendDataUpdateStatus(markerResultData != null ? "Get marker success" : "Get marker failed") ;
        }
        GlobalData.getInstance().handler.post(new Runnable() {
           @Override
           public void run() 
           {
              // The error is always null. A failed fetch shows only as a null set, with the
              // details in the log and in Brilanex's raised error.
              callback.onResult(markerResultData, null);
           }
        });
     }
     
    public MarkerFetchTask(ResultCallback resultCallback, DataManager datamanager, String stringId)
    {
      manager = datamanager;
      markerId = stringId;
      callback = resultCallback;
      unknownMarker = false;
    }

    public MarkerFetchTask(OfflineMarkerCallback request)
    {
      manager = request.manager;
      markerId = request.markerId;
      callback = request.callback;
      unknownMarker = true;
    }
  }
