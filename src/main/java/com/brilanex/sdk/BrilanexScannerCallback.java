package com.brilanex.sdk;

/**
 * Interface definition for a callback to be invoked when a marker was found.
 */
public interface BrilanexScannerCallback {

    void onMarkerDetect(String markerType, String data, String error);


}
