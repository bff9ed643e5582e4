/*
 * Finds the marker whose id matches, without regard to case, in a fetched set, swaps the given
 * replacement into that slot, and returns the replacement to the wrapped callback.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;

 final class ReplaceMarkerCallback implements ResultCallback
  {
     final AppPlugMarker replacement;
     final String markerId;
     final ResultCallback callback;
     
     @Override
     public final void onResult(Object data, Throwable error) 
  {
     AppPlugMarker appPlugMarker = null;
     MarkerSet markerSet = (MarkerSet)data;
     if(markerSet != null && markerSet.AppPlugMarkers != null) {
        for (int i = 0; i < markerSet.AppPlugMarkers.length; i++) 
        {
           if((markerSet.AppPlugMarkers[i].AppPlugMarkerID != null) &&
              (markerSet.AppPlugMarkers[i].AppPlugMarkerID.equalsIgnoreCase(markerId)))
           {
              // The set's array is changed in place; in offline mode the set comes from the cached
              // app data, so later lookups see the replacement, though nothing here saves it.
              markerSet.AppPlugMarkers[i] = replacement;
              appPlugMarker = markerSet.AppPlugMarkers[i];
              break;
           }
        }
     }

     if(appPlugMarker == null) {
        Log.error("DataManager", "replaceAppPlugMarker error: appPlugMarker == null");
     }
     
     // A miss shows as a null marker, with the incoming error when the lookup failed.
     callback.onResult(appPlugMarker, error);
  }

    public ReplaceMarkerCallback(String tagID, AppPlugMarker newMarker, ResultCallback resultCallback)
    {
      markerId = tagID;
      replacement = newMarker;
      callback = resultCallback;
    }
  }
