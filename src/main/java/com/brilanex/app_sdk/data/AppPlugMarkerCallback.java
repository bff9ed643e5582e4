/*
 * Narrows a fetched marker set to the single marker whose id matches, comparing ids without regard
 * to case, and passes it on to the wrapped callback with the incoming error.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;

  final class AppPlugMarkerCallback implements ResultCallback
  {
     /**
      * Compared case-insensitively, so an id of "AB" matches a marker id of "ab".
      */
     final String markerId;
     final ResultCallback callback;
     
     @Override
     public final void onResult(Object result, Throwable error)
     {
        AppPlugMarker appPlugMarker = null;
        // A null set, as from a failed fetch, gives a null marker.
        MarkerSet markerSet = (MarkerSet)result;
        if(markerSet != null && markerSet.AppPlugMarkers != null) {
           // Takes the first match; entries with a null id are skipped, and a set with a null
           // array yields no match.
           for (int i = 0; i < markerSet.AppPlugMarkers.length; ++i) 
           {
              if((markerSet.AppPlugMarkers[i].AppPlugMarkerID != null) &&
                 (markerSet.AppPlugMarkers[i].AppPlugMarkerID.equalsIgnoreCase(markerId)))
              {
                 appPlugMarker = markerSet.AppPlugMarkers[i];
                 break;
              }
           }
        }
        
        if(appPlugMarker == null) {
           Log.error("DataManager", "getAppPlugMarker error: appPlugMarker == null");
        }
        
        // No match gives a null marker with the incoming error, null unless the lookup failed.
        callback.onResult(appPlugMarker, error);
     }

    public AppPlugMarkerCallback(ResultCallback resultCallback, String stringId)
    {
      markerId = stringId;
      callback = resultCallback;
    }
  }
