/*
 * WebChromeClient whose progress and icon callbacks just delegate to the default WebChromeClient
 * behaviour; being final, it cannot be subclassed to change them.
 */
package com.brilanex.app_sdk.activities;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class PassThroughWebChromeClient extends WebChromeClient {
    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public final void onReceivedIcon(WebView view, Bitmap bitmap) {
        super.onReceivedIcon(view, bitmap);
    }
}
