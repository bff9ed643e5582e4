package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Pair;

import app.marker.ResultCallback;

import com.brilanex.analyzer.camera.Camera2Container;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.AppActivity;
import com.brilanex.app_sdk.activities.FinishOnResult;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dialog factory to allow building models in a consistent manner.
 */
public final class DialogFactory {
	public static DialogFactory instance;

	/**
	 * Creates a model displaying device info to the user.
	 *
	 * @param activity to present on
	 * @return the model
	 */
	@SuppressWarnings("unused")
	public static AlertDialog createDeviceInfoDialog(Activity activity) {
		// Shows the Android release with its API level and the Camera2 hardware level as
		// "Key:\nvalue" entries separated by blank lines.
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(R.string.ok,
				new DismissOnClickListener());
		alertDialogBuilder.setTitle("Device Info");

		final StringBuilder sb = new StringBuilder();
		SettingsHelper.getInstance();
		ArrayList<Pair<String, String>> infoList = new ArrayList<>();
		infoList.add(new Pair<>("Android_Version", Build.VERSION.RELEASE + "  (API " + String.valueOf(Build.VERSION.SDK_INT) + ")"));
		//get Camera2 API level
		if (Camera2Container.singleton == null) {
			// The shared container is created on first use so the hardware level can be queried.
			Camera2Container.singleton = new Camera2Container();
		}
		Camera2Container cam2 = Camera2Container.singleton;
		if (cam2 == null) {
			Camera2Container.singleton = new Camera2Container();
		}
		Integer hardwareLevel = Camera2Container.singleton.getHardwareLevel();
		String cam2_API = null;
		if (hardwareLevel != null) {
			// map the supported hardware level to its name
			switch (hardwareLevel) {
				// The codes follow Android's INFO_SUPPORTED_HARDWARE_LEVEL constants; an unlisted
				// code such as 4 is shown as "UNKNOWN_VALUE_4", and a null level as "Unsupported".
				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
					cam2_API = "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED";
					break;
				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
					cam2_API = "INFO_SUPPORTED_HARDWARE_LEVEL_FULL";
					break;
				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
					cam2_API = "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY";
					break;
				case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
					cam2_API = "INFO_SUPPORTED_HARDWARE_LEVEL_3";
					break;
				default:
					cam2_API = "UNKNOWN_VALUE_".concat(String.valueOf(hardwareLevel));
					break;
			}
		}
		infoList.add(new Pair<>("Camera2_API", cam2_API != null ? cam2_API : "Unsupported"));
		for (Pair<String, String> pair : infoList) {
			// Only keys get underscores turned into spaces: "Camera2_API" prints as "Camera2 API",
			// while its value keeps its underscores.
			sb.append(pair.first.replaceAll("_", " ") + ":\n" + pair.second + "\n\n");
		}
		alertDialogBuilder.setMessage(sb.toString());
		return alertDialogBuilder.create();
	}

	/**
	 * the factory is a singleton.
	 *
	 * @return get instance
	 */
	public static DialogFactory getInstance() {
		if (instance == null) {
			instance = new DialogFactory();
		}
		return instance;
	}

	/**
	 * Creates a model displaying a message to the user.
	 *
	 * @param context  to present on
	 * @param message  to include
	 * @param callback to be called on dismiss/ok
	 * @return the model
	 */
	public static AlertDialog createMessageDialog(final Context context,
												  final String message, final ResultCallback callback) {
		final AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(context);
		// Not cancelable, so a back press or an outside touch does not close it.
		alertDialogBuilder
				.setTitle(context.getString(R.string.attention))
				.setCancelable(false)
				.setNeutralButton(R.string.ok,
						new NeutralClickListener(callback)).setMessage(message);

		// Pressing OK reaches the callback twice, once from the neutral button and once more when
		// the dialog is dismissed.
		alertDialogBuilder.setOnDismissListener(new DismissCallbackListener(
				callback));
		return alertDialogBuilder.create();
	}

	public static AlertDialog createFolderDialog(final Context context,
												 final String filesSuffix,
												 FolderView.FolderItemListener callback) {

		//get last browse file - default external storage
		String lastPath = SettingsHelper.getInstance()
				.getPersistentPrefs()
				.getString("last_browsing_path", Environment.getExternalStorageDirectory().getAbsolutePath());

		//check existence -
		File file = new File(lastPath);
		// If there is no saved path, or the saved one no longer exists, browsing starts at the
		// external storage root.
		if (!file.exists()) {
			lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		final AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(context);
		alertDialogBuilder.setCancelable(true);

		//////////////////////////////////////////////////////////////////////
		// Creating the Folder View instance		//
		//////////////////////////////////////////////////////////////////////
		FolderView view = new FolderView(context);
		view.filesSuffix = filesSuffix;
		view.loadDirectory(lastPath);

		////////////////////////////////////////////
		//set the view to the dialog builder to 	//
		//show and return pressed folder		    //
		////////////////////////////////////////////
		alertDialogBuilder.setView(view);
		AlertDialog dialog = alertDialogBuilder.create();
		// Attached after create() because the listener needs the dialog instance to dismiss it
		// when a file is clicked.
		view.setIFolderItemListener(new FolderPickListener(dialog, callback));
		return dialog;
	}

	/**
	 * Shows a model displaying a message with a play store link to the user.
	 *
	 * @param activity to present on
	 * @param link     the link message
	 * @param callback the callback
	 */
	public final void showPlayStoreLinkMessage(final AppActivity activity,
										  final String link, final FinishOnResult callback) {
		final AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(activity);

		alertDialogBuilder.setTitle(activity.getString(R.string.attention));

		final LinkTextView textView = new LinkTextView(activity);
		int paddingLR = 50;
		textView.setPadding(paddingLR, paddingLR, paddingLR, paddingLR);
		textView.setTextColor(Color.BLACK);
		alertDialogBuilder.setView(textView);

		final String linkStart = activity.getString(R.string.play_store_link_url);
		// Example: link "Update needed" gives "Update needed " followed by the store link string,
		// which the pattern below then finds.
		final String text = link + " " + linkStart;

		// linkStart goes into the regex unquoted, so a '.' in it matches any character.
		final Pattern pattern = Pattern.compile("(\\b" + linkStart + "\\b)");
		textView.linkPatterns.remove(pattern);
		textView.linkPatterns.add(pattern);
		textView.setLinkTextColor(activity.getResources().getColor(R.color.blue_brilanex_link));
		textView.setOnTextLinkClickListener(new LinkClickListener(this, linkStart, activity));
		textView.linkableText = new SpannableString(text);
		// collect the matches of every link pattern
		for (Pattern linkPattern : textView.linkPatterns) {
			// The first pass records each match's text, span and offsets; the second pass applies
			// the spans.
			ArrayList<LinkTextView.Link> links = textView.links;
			SpannableString linkableText = textView.linkableText;
			Matcher matcher = linkPattern.matcher(linkableText);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				LinkTextView.Link spec = new LinkTextView.Link();
				spec.text = linkableText.subSequence(start, end);
				spec.span = textView.new LinkSpan(spec.text.toString());
				spec.start = start;
				spec.end = end;
				links.add(spec);
			}
		}
		// apply the link spans
		for (int i = 0; i < textView.links.size(); i++) {
			LinkTextView.Link spec = textView.links.get(i);
			textView.linkableText.setSpan(spec.span, spec.start, spec.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(textView.linkableText);
		MovementMethod movementMethod = textView.getMovementMethod();
		// LinkMovementMethod lets the link spans receive taps; it is set only when links are
		// clickable and no such method is already in place.
		if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) && textView.getLinksClickable()) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Only OK closes it, and OkClickListener dismisses before calling back.
		alertDialogBuilder.setCancelable(false);
		//set ok click
		final DialogInterface.OnClickListener okListener = new OkClickListener(
				callback);
		alertDialogBuilder.setPositiveButton(R.string.ok, okListener);
		final AlertDialog dialog = alertDialogBuilder.create();
		//Show it as we passed the Dialog.Builder directly
		dialog.show();
	}

	/**
	 * Tries to find external app that can handle the provided uri.
	 *
	 * @param uri      to use
	 * @param activity the caller
	 * @return whether the url was handled
	 */
	public static boolean openExternalLink(String uri, Activity activity) {
		// Null or empty input returns false without showing an error.
		if (uri == null || uri.length() == 0) {
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
			// If any activity matches, the original intent is launched unchanged; otherwise only
			// three schemes get a fallback and the rest return false.
			if (list.size() <= 0) {
				if (uri.startsWith("fb://")) {
					// The first scheme is rewritten by prefix into a web address; the other two
					// fall back to a store page, the third only when its app has no launch intent.
					uri = uri.replace("fb://", "http://www.facebook.com/");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				} else if (uri.startsWith("whatsapp://")) {
					uri = "https://play.google.com/store/apps/details?id=com.whatsapp";
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
				} else if (uri.startsWith("airmedia://")) {
					intent = activity.getPackageManager().getLaunchIntentForPackage("com.crestron.airmedia");
					if (intent == null) {
						uri = "https://play.google.com/store/apps/details?id=com.crestron.airmedia";
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.crestron.airmedia"));
					}
				} else {
					return false;
				}
			}
			activity.startActivity(intent);
			return true;
		} catch (Exception ex) {
			//add error log
			Log.errorWithThrowable("DialogFactory", "Error openExternalLink", ex);
			// add error info
			final AlertDialog alert = createMessageDialog(activity, activity.getString(
					R.string.error_opening_external_link) + uri, null);
			// Any failure, including no activity found at launch, is logged and shown with the
			// possibly rewritten URI appended, then false is returned.
			alert.show();
			return false;
		}
	}

	/**
	 * Creates a model to display the settings update info.
	 *
	 * @param activity to present on
	 * @return AlertDialog
	 */
	public static AlertDialog createSettingsUpdateDialog(
			final Activity activity) {
		final AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(activity);
		alertDialogBuilder.setCancelable(true);
		//set ok click
		final DialogInterface.OnClickListener okListener = new DismissOnClickListener();
		alertDialogBuilder.setPositiveButton(R.string.ok, okListener);

		alertDialogBuilder.setTitle("Settings Update Info");

		final StringBuilder sb = new StringBuilder();

		// Same "Key:\nvalue" layout as the device info dialog, with underscores in keys turned
		// into spaces.
		for (Pair<String,String> pair : SettingsHelper.getInstance().getDiagnosticInfo()) {
			sb.append(pair.first.replaceAll("_", " ") + ":\n" + pair.second + "\n\n");
		}
		alertDialogBuilder.setMessage(sb.toString());

		return alertDialogBuilder.create();
	}
}
