/*
 * Looks a marker set up by id in the cached app data and returns it to the caller; on a miss it
 * starts a server fetch on a new thread instead.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

  final class OfflineMarkerCallback implements ResultCallback
  {
     final String markerId;
     final ResultCallback callback;
     final DataManager manager;
     
     @Override
     public final void onResult(Object result, Throwable error)
     {
        MarkerSet markerSet = null;
        ApplicationData dData = (ApplicationData)result;
        
        if(dData != null)
        {
           markerSet = dData.AppMarkersSet.get(markerId);
        }
        
        if(markerSet == null) {
           // The task reads manager, markerId and callback from this object and reports the result
           // itself; the incoming error is not forwarded on this path.
           new Thread(new MarkerFetchTask(this)).start();
        } else { 
           callback.onResult(markerSet, error);
        }
     }

    public OfflineMarkerCallback(ResultCallback resultCallback, DataManager datamanager, String stringId)
    {
      manager = datamanager;
      markerId = stringId;
      callback = resultCallback;
    }
  }
