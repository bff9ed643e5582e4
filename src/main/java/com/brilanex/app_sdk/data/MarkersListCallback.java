/*
 * Flattens every marker set in the app data into one list of Marker objects, one per
 * AppPlugMarker, and sorts it with MarkerComparator before passing it on.
 */
package com.brilanex.app_sdk.data;

import app.marker.ResultCallback;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.Marker;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;

import java.util.ArrayList;
import java.util.Collections;

  final class MarkersListCallback implements ResultCallback
  {
     final ResultCallback callback;
     
     @Override
     public final void onResult(Object result, Throwable error)
     {
        ArrayList<Marker> arraylist = null;
        ApplicationData applicationData = (ApplicationData)result;
        if(applicationData != null)
        {
           // Initial capacity is the number of sets; a set with several markers simply grows the
           // list.
           arraylist = new ArrayList<Marker>(applicationData.AppMarkersSet.size());
           for(MarkerSet markerSet : applicationData.AppMarkersSet.values()) 
           {
              for(AppPlugMarker appPlugMarker : markerSet.AppPlugMarkers) {
                 arraylist.add(appPlugMarker.marker);
              }
           }
        }
        if(arraylist != null) {
           Collections.sort(arraylist, new MarkerComparator());
        }
        // Null data gives a null list; the incoming error is passed through either way.
        callback.onResult(arraylist, error);      
     }

    public MarkersListCallback(ResultCallback resultCallback)
    {
      callback = resultCallback;
    }
  }
