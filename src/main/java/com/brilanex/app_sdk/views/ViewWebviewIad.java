/*
 * Hosts a web ad in a layout with a back button and a WebView, which is configured once inflation
 * finishes. Navigation from the page goes through a custom client. Special track links open
 * another app, and http links go to handleUrl, which may finish the activity, open the scanner,
 * open an external link, run an encoded ad action or load the page in place. Pages can also post
 * JSON actions through a script bridge, and both routes pass every action except content loads to
 * the shared action handler along with the current marker request. The host must be set through
 * setActivityInterface before links or the back button are used.
 */
package com.brilanex.app_sdk.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.api.client.util.Charsets;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.ActivityInterface;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.BrilanexScannerActivity;

import app.marker.MarkerData;

import app.ui.DialogFactory;

import java.io.ByteArrayInputStream;

import org.apache.http.entity.ContentType;

public class ViewWebviewIad extends RelativeLayout {

    /**
     * Source of the Activity used for navigation; handleUrl does nothing while it is null.
     */
    public ActivityInterface activityHost;
    public WebView webView;
    /**
     * One handler shared by URL-encoded actions and script-bridge messages.
     */
    public final ActionSetActionHandler actionHandler = new ActionSetActionHandler();
    /**
     * Marker whose rawJson answers the page's marker content request, and which is passed along
     * with every handled action.
     */
    public MarkerData request;
    public View backButton;
    public final String tag = getClass().getSimpleName();

    public ViewWebviewIad(Context context) {
        super(context);
    }

    public ViewWebviewIad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewWebviewIad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ViewWebviewIad(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Activity getActivity() {
        if (activityHost == null)
            return null;
        return activityHost.getActivity();
    }

    private void setupWebViewSettings(WebView webView) {
        if (webView == null)
            return;
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, String url) {
                // Requests to the marker content endpoint are answered locally with the marker's
                // JSON as UTF-8 while rawJson is set. All other requests get the default handling.
                if (url.contains("rest/api/v1/content/marker") &&
                        request.rawJson != null) {
                    return new WebResourceResponse(
                            ContentType.APPLICATION_JSON.getMimeType(),
                            Charsets.UTF_8.displayName(),
                            new ByteArrayInputStream(request.rawJson.getBytes(Charsets.UTF_8)));

                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith("intent://tracks:")) {
                    // The prefix is 16 characters, so substring(16) keeps what follows it, and
                    // anything from '#' on is dropped. For the prefix followed by 123#extra, only
                    // 123 is appended to the other app's tracks: scheme.
                    String strUri = "soundcloud://tracks:" + url.split("#")[0].substring(16);
                    try {
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                        view.getContext().startActivity(appIntent);
                    } catch (Exception e) {
                        // If no app can open that link, the app's store page is passed to
                        // handleUrl instead.
                        handleUrl("https://play.google.com/store/apps/details?id=com.soundcloud.android&hl=en&gl=US");
                    }
                    return true;
                } else if (url.toLowerCase().startsWith("http")) {
                    // Both http and https links match this prefix.
                    handleUrl(url);
                } else {
                    try {
                        // Any other scheme is offered to the system as a view intent; a failure is
                        // only logged.
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(appIntent);
                    } catch (Exception e) {
                        Log.error(tag, "Failed loading url");
                    }
                }
                // Returning true stops the WebView's own loading, which here happens only for
                // action URLs. Other http links and other schemes return false.
                return url.toLowerCase().startsWith("http://action.example/");
            }
        });
        webView.setWebChromeClient(new ViewWebviewIadChromeClient());
        WebSettings settings = webView.getSettings();
        // Media may start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        AdWebViewJSInterface jsInterface = new AdWebViewJSInterface();
        // Pages reach postMessage under this name, as brilanexAction.postMessage(json).
        this.webView.addJavascriptInterface(jsInterface, "brilanexAction");
    }

    public void setActivityInterface(ActivityInterface activityInterface) {
        activityHost = activityInterface;
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Inflated without a parent and then added, so the inflated layout becomes this view's
        // child.
        View layout = View.inflate(getContext(), R.layout.view_webview_iad, null);
        addView(layout);

        backButton = layout.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on the activity host having been set by the time the button is tapped.
                getActivity().onBackPressed();
            }
        });

        webView = (WebView) layout.findViewById(R.id.webview);

        // Runs only after the child views exist, because it configures the WebView found just
        // above.
        setupWebViewSettings(webView);
    }

    public final void handleUrl(String url) {
        if(activityHost == null)
            return;
        // Expects the host to be a BrilanexAdActivity that holds this ad view. Each call
        // re-enables JavaScript on that view's WebView and installs the activity's file chooser
        // client before the checks below, where the first match wins.
        final BrilanexAdActivity brilanexAdActivity = (BrilanexAdActivity) activityHost.getActivity();
        final ViewWebviewIad brilanexAd = (ViewWebviewIad) brilanexAdActivity.findViewById(R.id.brilanexAd);
        WebView contentWv = brilanexAd.webView;
        WebSettings settings = contentWv.getSettings();
        settings.setJavaScriptEnabled(true);
        contentWv.setWebChromeClient(brilanexAdActivity.new FileChooserChromeClient());
        if (url.toLowerCase().contains("back-to-iad.com")) {
            getActivity().finish();
        } else if (url.toLowerCase().contains("back-to-camera.com")) {
            Intent startScanner = new Intent(getActivity(), BrilanexScannerActivity.class);
            getActivity().startActivity(startScanner);
        } else if (url.contains("*_blank*")) {
            String link = url.replace("*_blank*", "");
            DialogFactory.getInstance().openExternalLink(link, getActivity());
        } else if (url.toLowerCase().startsWith("http://action.example/")) {
            try {
                // The path after the action prefix is Base64-encoded JSON describing a
                // WebAdAction. Decoding or parsing errors are logged and the action is skipped.
                byte[] decoded = Base64.decode(url.replace("http://action.example/", ""), Base64.DEFAULT);
                String jsonStr = new String(decoded, "UTF-8");
                Log.debug(tag, "jsonStr: " + jsonStr);
                try {
                    WebAdAction webAdAction = WebHelper.instance.getGson().fromJson(jsonStr, WebAdAction.class);
                    Enums.ActionID id = Enums.ActionID.get(webAdAction.actionType);
                    // Content loads are skipped here; every other action type goes to the handler.
                    if (id != Enums.ActionID.CONTENT_LOAD) {
                        actionHandler.handleAction(activityHost, webAdAction, request);
                    }
                } catch (Exception e) {
                    Log.errorWithThrowable(tag, "", e);
                }

            } catch (Exception e) {
                Log.errorWithThrowable(tag, "", e);
            }
        } else {
            // The *hide-back* marker hides the back button and is removed before the page loads.
            if (url.contains("*hide-back*")) {
                backButton.setVisibility(INVISIBLE);
                url = url.replace("*hide-back*", "");
            }
            webView.loadUrl(url);
        }
    }

    private class AdWebViewJSInterface {

        @JavascriptInterface
        public boolean postMessage(String msg) {
            // Applies the same filtering as the encoded URL route; every message returns false.
            WebAdAction action = WebHelper.instance.getGson().fromJson(msg, WebAdAction.class);
            Enums.ActionID id = Enums.ActionID.get(action.actionType);
            if (id != Enums.ActionID.CONTENT_LOAD) {
                actionHandler.handleAction(activityHost, action, request);
            }
            return false;
        }

    }

}
