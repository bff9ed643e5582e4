package com.brilanex.sdk;

import org.json.JSONObject;

/**
 * Interface definition for a callback to be invoked with the content of a marker.
 */
public interface BrilanexMarkerContentCallback {

    void onMarkerContent(String markerId, JSONObject parameter);


}
