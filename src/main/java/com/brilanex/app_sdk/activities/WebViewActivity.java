/*
 * Hosts a WebView for the URL passed in the "url" extra. Both the initial URL and every in-page
 * navigation, the latter routed by ActivityWebViewClient, pass through handleUrl. handleUrl
 * dispatches by markers in the URL: the two back markers close this screen or open the scanner,
 * "*_blank*" opens the link externally, and the action prefix carries Base64 JSON decoded into a
 * WebAdAction for ActionSetActionHandler. Any other URL loads in the WebView, optionally hiding
 * the back button.
 */
package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.sdk.BrilanexScannerActivity;

import app.ui.DialogFactory;

public class WebViewActivity extends AppActivity
{
	public final static int DEFAULT_FLAGS = 0;

	public final ActionSetActionHandler actionHandler = new ActionSetActionHandler();

	public WebView webView;
	public View backButton;

	/**
	 * Branches are tested top-down and the first match wins; the back markers are matched
	 * case-insensitively, but "*_blank*" is not, so "x*_blank**hide-back*" opens externally with
	 * the hide-back marker still in it.
	 */
	public final void handleUrl(String url)
	{
		if (url.toLowerCase().contains("back-to-iad.com"))
		{
			finish();
		}
		else if (url.toLowerCase().contains("back-to-camera.com"))
		{
			// This screen stays open beneath the scanner.
			final Intent intent = new Intent(getActivity(), BrilanexScannerActivity.class);
			getActivity().startActivity(intent);
		}
		else if (url.contains("*_blank*"))
		{
			url = url.replace("*_blank*", "");
			DialogFactory.getInstance().openExternalLink(url, getActivity());
		}
		else if (url.toLowerCase().startsWith("http://action.adviewer.example/"))
		{
			try
			{
				String base64String = url.replace("http://action.adviewer.example/", "");
				// Whatever follows the prefix is decoded as Base64 and read as UTF-8 JSON.
				byte[] data = Base64.decode(base64String, Base64.DEFAULT);
				String jsonStr = new String(data, "UTF-8");
				Log.debug(TAG, "jsonStr: "+jsonStr);
				// Parsing or handling failures are caught here and decoding failures outside, so
				// neither closes the screen; both are only logged.
				try
				{
					WebAdAction action = WebHelper.GsonHolder.getGson().fromJson(jsonStr, WebAdAction.class);
					actionHandler.handleAction(this, action, null);
				}
				catch (Exception e)
				{
					Log.errorWithThrowable(TAG, "", e);
				}
			}
			catch(Exception e)
			{
				Log.errorWithThrowable(TAG, "", e);
			}
		}
		else
		{
			if (url.contains("*hide-back*"))
			{
				// INVISIBLE keeps the button's space, and the marker is stripped so the page never
				// receives it.
				backButton.setVisibility(View.INVISIBLE);
				url = url.replace("*hide-back*", "");
			}
			webView.loadUrl(url);
		}
	}

	@Override public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		// A missing URL or one shorter than five characters ends the screen before the layout is
		// set.
		if (url == null || url.length() < 5)
		{
			finish();
			return;
		}
		setContentView(R.layout.activity_webview);

		backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public final void onClick(View v)
			{
				WebViewActivity.this.onBackPressed();
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		if (webView != null)
		{
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			// Sends every navigation back into handleUrl.
			webView.setWebViewClient(new ActivityWebViewClient(this));
			webView.setWebChromeClient(new PassThroughWebChromeClient());
			WebSettings webSettings = webView.getSettings();
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowFileAccess(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setDomStorageEnabled(true);
		}
		handleUrl(url);
	}

	@Override public final void onBackPressed()
	{
		try
		{
			// Back closes the screen without using WebView history; a failure is only logged.
			finish();
		}
		catch (Exception e)
		{
			Log.errorWithThrowable(TAG, "onBackPressed() error", e);
		}
	}

	/** Routes the page's navigation to the activity's handleUrl. */
	public static final class ActivityWebViewClient extends WebViewClient
	{
		private final WebViewActivity activity;

		public ActivityWebViewClient(WebViewActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Returning true keeps the WebView from loading the link itself, so only handleUrl decides
		 * what happens.
		 */
		@Override public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			activity.handleUrl(url);
			return true;
		}
	}
}
