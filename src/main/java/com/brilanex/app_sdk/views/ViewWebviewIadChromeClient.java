/*
 * Chrome client whose progress and icon callbacks only pass through to the base class, keeping the
 * default behaviour. The ad view installs it on its WebView.
 */
package com.brilanex.app_sdk.views;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ViewWebviewIadChromeClient extends WebChromeClient {
    @Override
    public final void onProgressChanged(final WebView webView, final int newProgress) {
        super.onProgressChanged(webView, newProgress);
    }

    @Override
    public final void onReceivedIcon(final WebView webView, final Bitmap icon) {
        super.onReceivedIcon(webView, icon);
    }
}
