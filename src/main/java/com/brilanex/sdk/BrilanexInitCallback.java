/*
 * Callbacks an app passes to init to hear of load success, failure, errors and permission
 * problems.
 */
package com.brilanex.sdk;

public interface BrilanexInitCallback {
    void onBrilanexAppLoadSuccess();
    void onBrilanexAppLoadFailed(String message);
    void brilanexError(Error error);
    void permissionError(String permissionName, String reason);
}
