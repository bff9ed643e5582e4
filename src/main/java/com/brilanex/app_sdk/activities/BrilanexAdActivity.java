/*
 * Builds a MarkerData from the intent extras, hands it to the ViewWebviewIad in the layout, and
 * loads a viewer URL. The URL's host depends on the ad environment setting, and it carries the
 * marker id, application key, custom label and app user id. FileChooserChromeClient answers a
 * page's file-input request by starting a chooser that offers picking or camera capture. It keeps
 * the page's callback in fileCallback and the camera target in cameraOutputUri. onActivityResult
 * later delivers the chosen URI to that callback and clears it. The client also handles fullscreen
 * video by swapping a custom view in place of the ad view.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.views.ViewWebviewIad;
import com.brilanex.sdk.Brilanex;

import app.config.ContentUrlResolver;
import app.marker.MarkerData;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BrilanexAdActivity extends AppActivity
{
	/**
	 * Request code of the chooser started in onShowFileChooser, matched again in onActivityResult.
	 */
	private static final int INPUT_FILE_REQUEST_CODE = 1;
	private static final int HANDLE_DOWNLOAD_REQUEST_CODE = 2;

	/**
	 * The page request still waiting for an answer; onActivityResult clears it once answered.
	 */
	public ValueCallback<Uri[]> fileCallback;
	/**
	 * String form of the FileProvider URI handed to the camera as EXTRA_OUTPUT, read back when the
	 * camera result carries no data.
	 */
	public String cameraOutputUri;

	@Override public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_brilanex_ad);

		MarkerData markerData = new MarkerData();
		// rawJson keeps the unparsed "webAdPage" extra, while webAdPage below holds the same extra
		// parsed into WebAdPage.
		markerData.rawJson = getIntent().getStringExtra("webAdPage");
		markerData.markerId = getIntent().getStringExtra("markerId");
		markerData.replay = getIntent().getBooleanExtra("isReplay", false);
		markerData.webAdPage = WebHelper.GsonHolder.getGson().fromJson(getIntent().getStringExtra("webAdPage"), WebAdPage.class);

		ViewWebviewIad brilanexAdView = (ViewWebviewIad) findViewById(R.id.brilanexAd);
		brilanexAdView.setActivityInterface(this);
		brilanexAdView.request = markerData;

		String viewerUrlFormat;
		// QA and DEV pick their own hosts; every other environment value falls to the production
		// format.
		switch (ContentUrlResolver.settings.getBrilanexAdEnv())
		{
			case QA:
				viewerUrlFormat = "https://consume-qa.adviewer.example/viewer/index.html#/%1$s?appKey=%2$s&sdk-viewer=true&customLabel=%3$s&appUserId=%4$s";
				break;
			case DEV:
				viewerUrlFormat = "https://consume-dev.adviewer.example/viewer/index.html#/%1$s?appKey=%2$s&sdk-viewer=true&customLabel=%3$s&appUserId=%4$s";
				break;
			default:
				viewerUrlFormat = "https://consume.adviewer.example/viewer/index.html#/%1$s?appKey=%2$s&sdk-viewer=true&customLabel=%3$s&appUserId=%4$s";
				break;
		}
		// The debug flag is appended before the version parameter, so both end up in the query
		// after the hash.
		if (SettingsHelper.getInstance().getPersistentPrefs().getBoolean("gray_iad_buttons_enabled", false))
		{
			viewerUrlFormat += "&debugMode=true";
		}
		String viewerVersionParam = "&viewerVersion=2";
		// Positional placeholders take marker id, app key, label and user id; for "m1", "k", "L",
		// "u" the tail becomes
		// "#/m1?appKey=k&sdk-viewer=true&customLabel=L&appUserId=u&viewerVersion=2".
		String url = String.format(viewerUrlFormat + viewerVersionParam, markerData.getMarkerId(), SettingsHelper.getInstance().getApplicationKey(), Brilanex.getInstance().customAdLabel, Brilanex.getInstance().getAppUserId());
		brilanexAdView.handleUrl(url);
	}

	@Override public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case INPUT_FILE_REQUEST_CODE:
			{
				// Stays null on cancel or failure, and a null answer tells the WebView that
				// nothing was chosen.
				Uri[] result = null;
				if (resultCode == Activity.RESULT_OK)
				{
					// A camera capture returns no intent, or one without data. The file was written
					// to the URI passed as EXTRA_OUTPUT, which is kept in cameraOutputUri.
					if (intent == null || intent.getDataString() == null)
					{
						//capture from camera
						if (cameraOutputUri != null)
						{
							Log.debug("AppChooserFragment", cameraOutputUri);
							result = new Uri[]{Uri.parse(cameraOutputUri)};
						}
					}
					else
					{
						//choose existing media from gallery
						String dataString = intent.getDataString();
						if (dataString != null)
						{
							result = new Uri[]{Uri.parse(dataString)};
						}
					}
				}
				// A screen recreated while the chooser was open has no callback to answer.
				if (fileCallback != null)
				{
					fileCallback.onReceiveValue(result);
				}
				// Cleared so that a later chooser request never answers this finished one.
				fileCallback = null;
				break;
			}

			case HANDLE_DOWNLOAD_REQUEST_CODE:
			{
				if (intent != null)
				{
					intent.getData();
				}
				throw new NullPointerException();
			}
		}
	}

	@Override public final void onBackPressed()
	{
		// Back always closes the screen, without stepping through web history.
		finish();
	}

	public final class FileChooserChromeClient extends WebChromeClient
	{
		public final LinearLayout.LayoutParams fullscreenParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		public View customView;
		/**
		 * These lookups run when the client is constructed, so it must be created after onCreate
		 * has set the layout.
		 */
		public final ViewGroup contentContainer = (ViewGroup) findViewById(R.id.brilanexAdActivity);
		public final ViewGroup webViewContainer = (ViewGroup) findViewById(R.id.brilanexAd);

		@Override public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
		{
			//callback for providing file path
			if (fileCallback != null)
			{
				fileCallback.onReceiveValue(null);
			}
			fileCallback = filePathCallback;

			//decide what action get from file picker
			//camera create content types, gallery choose media types
			boolean image = false;
			boolean video = false;
			boolean text = false;
			for (String mime : fileChooserParams.getAcceptTypes())
			{
				image = image || mime.contains("image");
				video = video || mime.contains("video");
				text = text || mime.contains("text");
			}
			String action = null;
			if (!image && video)
			{
				action = MediaStore.ACTION_VIDEO_CAPTURE;
			}
			else if (image && !video)
			{
				action = MediaStore.ACTION_IMAGE_CAPTURE;
			}

			//choose picker media file
			Intent intent;

			//from camera
			if (action != null)
			{
				//create camera intent
				intent = new Intent(action);
				// Lets the camera app write into the provider URI passed as EXTRA_OUTPUT.
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				//get file path on external dir for camera to dump result to
				if (intent.resolveActivity(getActivity().getPackageManager()) != null)
				{
					File file = null;
					try
					{
						file = action.equals(MediaStore.ACTION_VIDEO_CAPTURE) ? createVideoFile() : createImageFile();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}

					//add uri to intent
					if (file != null)
					{
						// The authority is the package name plus ".provider", which must match a
						// FileProvider declared for the app.
						Uri outputUri = FileProvider.getUriForFile(BrilanexAdActivity.this, getApplicationContext().getPackageName() + ".provider", file);
						cameraOutputUri = outputUri.toString();
						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
					}
					else
					{
						//disable camera if we cant get file path
						intent = null;
					}
				}
			}
			//or old android file explorer
			else
			{
				intent = fileChooserParams.createIntent();
			}

			Intent pickerIntent = new Intent(Intent.ACTION_PICK, null);
			// The pick intent takes its type from the capture or createIntent intent, or null when
			// the camera was dropped for lack of a file.
			pickerIntent.setType(intent != null ? intent.getType() : null);

			Intent[] intentArray = intent != null ? new Intent[]{intent} : new Intent[0];
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, pickerIntent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
			// The outcome returns to onActivityResult under INPUT_FILE_REQUEST_CODE.
			getActivity().startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

			// True promises the WebView that fileCallback will be answered later.
			return true;
		}

		public File createImageFile() throws IOException
		{
			//create temp image on app dir
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = GlobalData.getInstance().getAppPicturesDir();
			// createTempFile adds a unique suffix, so two captures in the same second still get
			// distinct names.
			return File.createTempFile(imageFileName, ".jpg", storageDir);
		}

		public File createVideoFile() throws IOException
		{
			//create temp video on app dir
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String videoFileName = "MP4_" + timeStamp + "_";
			// Videos are also written to the app pictures directory.
			File storageDir = GlobalData.getInstance().getAppPicturesDir();
			return File.createTempFile(videoFileName, ".mp4", storageDir);
		}

		//Support full screen of video
		@Override public final void onHideCustomView()
		{
			// Undoes onShowCustomView by showing the ad view again and removing the fullscreen
			// view.
			super.onHideCustomView();
			webViewContainer.setVisibility(View.VISIBLE);
			contentContainer.removeView(customView);
			customView = null;
		}

		@Override public final void onShowCustomView(View view, CustomViewCallback callback)
		{
			// The page's fullscreen view is added at full size to the outer container, and the ad
			// view is hidden meanwhile.
			super.onShowCustomView(view, callback);
			customView = view;
			customView.setLayoutParams(fullscreenParams);
			contentContainer.addView(customView);
			webViewContainer.setVisibility(View.GONE);
		}
	}
}
