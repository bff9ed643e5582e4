/*
 * Filters the cached app data down to the demo marker sets that open an interactive ad with an
 * image, and passes that list on to the wrapped callback. Only the first marker of each set and
 * that marker's action set at order 0 are examined.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.Enums.ActionSetType;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;

import java.util.ArrayList;

  final class IAdImageMarkersCallback implements ResultCallback
  {
     final ResultCallback callback;
     
     @Override
     public final void onResult(Object result, Throwable error)
     {
        ApplicationData applicationData = (ApplicationData)result;
        Throwable tErr = null;
        ArrayList<MarkerSet> iAdImageMarkers = new ArrayList<MarkerSet>();
        
        
        if(applicationData != null)
        {
           for(MarkerSet markerSet : applicationData.AppMarkersSet.values()) {
              
              if(markerSet.AppPlugMarkers != null && 
                 markerSet.AppPlugMarkers.length > 0 &&
                 "4323".equals(markerSet.AppPlugMarkers[0].AppPlugMarkerID))
              {
                 Log.debug("DataManager", "");
              }
              
              // Demo status is the string "1" in IsDemoMarker; any other value, or null, excludes
              // the set.
              if(markerSet.AppPlugMarkers != null && 
                 markerSet.AppPlugMarkers.length > 0 &&
                 "1".equals(markerSet.AppPlugMarkers[0].IsDemoMarker))
              {
                 ActionSet actionSet = markerSet.AppPlugMarkers[0].getActionSetByOrder(0);
                 
                 // The type is compared against the enum's ordinal, so the stored int must follow
                 // InteractiveAd's declaration position.
                 if(actionSet != null && actionSet.ActionSetType == ActionSetType.InteractiveAd.ordinal()) {
                    
                    // An image name like "a.png" (5 characters) is too short and is excluded,
                    // while "ad.png" (6 characters) passes.
                    if(actionSet.ActionSetImage != null && actionSet.ActionSetImage.length() > 5) {
                       iAdImageMarkers.add(markerSet);
                    }
                 }
              }
           }
        
        } else { 
           // An error is returned only when the data is null: the incoming one, else a generic
           // one. The list is never null.
           tErr = error != null ? error : new Throwable("applicationData == null");
        }
        callback.onResult(iAdImageMarkers, tErr);
     }

    public IAdImageMarkersCallback(ResultCallback resultCallback)
    {
      callback = resultCallback;
    }
  }
