package com.brilanex.sdk;

public interface BrilanexEventCallback {

    /**
     * Handles an event reported by the Brilanex SDK
     *
     * @param eventId identifies the event
     * @param data additional data for this event
     */
    void onBrilanexEvent(String eventId, String data);
}
