/*
 * Keeps the SDK's runtime settings in three private SharedPreferences files: the SDK preferences,
 * a persistent file that mirrors a few identity and mode keys, and a saved-info file with version
 * and download metadata. A single instance is created lazily by getInstance. initialize then runs
 * the version reset check, loads the colour matrices and application settings, fills preference
 * defaults from XML, picks the camera API, and caches display and detection flags in public fields
 * through loadSettings. Getters parse string-valued preferences, and when a stored value fails to
 * parse they write the default back. Settings-screen callbacks go through
 * refreshPreferenceSummary, which copies selected keys into the persistent file and reloads the
 * cached fields.
 */
package com.brilanex.app_sdk.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Pair;
import android.util.Patterns;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.sdk.Brilanex;

import app.endpoints.EndpointConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds SDK settings over three preference files: "Brilanex_preferences" (sdk prefs),
 * "Persistent_preferences" and "SavedPrefsInfo". The public fields cache values read by
 * loadSettings.
 */
public final class SettingsHelper {
     
	public final String tag = SettingsHelper.class.getName();
	
	/**
	 * Casts the context held by GlobalData, so that context must already be set before the first
	 * instance is built.
	 */
	public final Application application = (Application)GlobalData.getInstance().getContext();
	
	/**
	 * Cleared by loadSettings at its end.
	 */
	public boolean refreshPending = false;
	
	/**
	 * Set to 1 or 0 from the boolean show_marker_image, and then replaced by the parsed
	 * marker_image_view_mode string when that string is numeric.
	 */
	public int markerViewMode = 0;

	public boolean continuousOptionalDetections = false;
		
	public boolean displayFps = false;
		
		public boolean displayCropArea = false;
		
		public boolean displayEngineLog = false;
		
		public boolean captureOnlyFalseDetection= false;
		
		/**
		 * Parsed from the string preference capture_detection_threshold. When parsing fails it
		 * keeps its previous value, and that value is written back.
		 */
		public int captureDetectionThreshold = 0;
		
		/**
		 * Reads the threshold as a string preference with a default of 2.0. On any parse failure
		 * it stores "2.0" back and returns the default, so a bad value is corrected on the first
		 * read.
		 */
		public final float getMotionDetectionThreshold() { 
		    float retVal = 2.0f;
		    
		    try {
		        retVal = Float.parseFloat(getSdkPrefs().getString("motion_detection_threshold", String.valueOf(retVal)));
		    }
		    catch (Exception e) {
		        getSdkPrefs().edit().putString("motion_detection_threshold", String.valueOf(2.0f)).apply();
		    }
		    
		    return retVal;
		}
		
		/**
		 * The preference key depends on whether the Camera2 API is enabled, so each API keeps its
		 * own delay. The default is 1000; a value that is not a long is overwritten with "1000".
		 */
		public final long getContinuousResumeDelay() { 
		    String prefTag = "Delay_before_contunues_mode_resumes";
            if (isC2ApiEnabled())
                prefTag = "c2_delay_before_continues_mode_resumes";
		    
		    long retVal = 1000;
		    
		    try {
		        retVal = Long.parseLong(getSdkPrefs().getString(prefTag, String.valueOf(1000L)));
		    }
		    catch (Exception e) {
		        getSdkPrefs().edit().putString(prefTag, String.valueOf(1000L)).apply();
		    }
		    
		    return retVal;
		}
		
		
		/**
		 * Holds a string resource id (one of manual_capital, disabled_capital or
		 * continues_capital), not the text itself. loadSettings resolves it by comparing the
		 * stored text with each resource string.
		 */
		public int exposureCompensationType = 0;
	
	/**
	 * The shared instance. initialize calls resetIfVersionChanged and getScannerViewMode through
	 * this field rather than through this.
	 */
	public static SettingsHelper This;


    /**
     * Each array wraps a RangeInputFilter with the given bounds, ready to pass to an EditText's
     * setFilters. For example, PROB_SIZE_FILTERS accepts typed values from 1 to 50.
     */
    public static final InputFilter[] DARK_THRESHOLD_FILTERS = { new RangeInputFilter(0, 1) };
	public static final InputFilter[] BRIGHT_THRESHOLD_FILTERS = { new RangeInputFilter(0, 10) };
	public static final InputFilter[] PROB_SIZE_FILTERS = { new RangeInputFilter(1, 50) };
	public static final InputFilter[] NUMERIC_FILTERS = { new RangeInputFilter(0, 255) };
	public static final InputFilter[] FRAME_PERCENT_FILTERS = { new RangeInputFilter(0, 100) };
    public ColorMatrixContainer colorMatrices;
    public ApplicationSettings settings;



    /**
     * Creates the instance on first use. The field is assigned before initialize runs, because
     * initialize reaches the instance through This and would otherwise dereference null.
     */
    public static SettingsHelper getInstance() {
		if (This == null) {
			This = new SettingsHelper();
			This.initialize();
		}
		return This;
	}
	
	/**
	 * Initialize settings instance.
	 */
	public final void initialize() {
        // the reset check goes through the shared instance, not through this object
        if (This.getScannerViewMode() != ScannerViewMode.DeviceTester && This.getPersistentPrefs().getBoolean("settings_update_enabled", true))
		    This.resetIfVersionChanged();
		colorMatrices = new ColorMatrixContainer();
		colorMatrices.load();
		settings = new ApplicationSettings();
		settings.load();

		// With readAgain false, the framework applies the XML defaults only when it has no record
		// that defaults were already set. It writes only keys that have no value, so values
		// restored or cleared by the reset check above are not overwritten.
		PreferenceManager.setDefaultValues(application, "Brilanex_preferences", 0, R.xml.brilanex_private_preferences, false);
		
		// Must run before loadSettings and before any camera code reads apiType, since
		// c2_api_enabled also chooses the c2_ prefixed keys used throughout this class.
		CameraContainer.apiType = (isC2ApiEnabled()? CameraContainer.ApiType.Camera2 : CameraContainer.ApiType.Camera1);
		
		loadSettings();
	}
	
    /**
     * overrides takes precedence over stored preferences in getBooleanPref, getIntPref,
     * getBrilanexAdEnv and loadSettings. It is public, and this class only reads it, so with no
     * map set those methods read the SDK preferences.
     */
    public HashMap<String, String> defaultValues, overrides;
	/**
	 * Creates defaultValues as an empty map. getApplicationKey looks up its "WebAd" entry as a
	 * fallback.
	 */
	public final void initDefaults() {
		defaultValues = new HashMap<String, String>();
	}
	
	public SettingsHelper() {
		initDefaults();
	}
	
	/**
	 * Clears the sdk preferences and the saved info when the sdk version is newer than the saved one
	 * (or cannot be read).
	 */
	public final void resetIfVersionChanged() {
	    // Compares the library version name with the version code stored in the saved-info file
	    // and wipes both files when the library is newer.
	    GlobalData data = GlobalData.getInstance();
	    int versionCode;
	    try {
	        // The version code is the version name with its dots removed. For example, "1.2.5"
	        // becomes 125. Names whose segments have different widths can compare in unexpected
	        // ways, such as "1.10.0" giving 1100 against "2.0.0" giving 200.
	        versionCode = Integer.parseInt(data.context.getString(R.string.brilanex_lib_version_name).replace(".", ""));
	    }
	    catch (Exception e) {
	        Log.error(data.tag, "GlobalData.getBrilanexSDKVersionCode() - Error parsing versionName");
	        versionCode = 0;
	    }
        // Stored as a long by setVersionCode and narrowed to int here.
        int currentCode = (int) application.getSharedPreferences("SavedPrefsInfo", 0).getLong("VERSION_CODE", 0);
        // A parse failure gives versionCode 0, which forces the wipe every time. Example: stored
        // 120 and library "1.2.5" gives 125 > 120, so both files are cleared and 125 is saved.
        if ((currentCode < versionCode) || (versionCode==0)) {
            //remove prefs...
            getSdkPrefs().edit().clear().apply();
            application.getSharedPreferences("SavedPrefsInfo", 0).edit().clear().apply();
            // A fresh ColorMatrixContainer is saved so that a default matrix set exists after the
            // wipe, before initialize loads colorMatrices.
            new ColorMatrixContainer().save(); //create default.
            setVersionCode(versionCode);
        }
	}

    /**
     * Compares settings.MinAndroidValidVersion, with dots removed, against the SDK version code
     * derived the same way. Example: "2.1.0" gives 210 against "2.0.5" giving 205, so the result
     * is false.
     */
    public final boolean isMinAndroidVersionValid()
    {
        boolean retVal = true;
        
        try {
            // Any failure in the outer block, such as settings not loaded yet or non-numeric text,
            // is logged and leaves the result true.
            int minAndroidValidVersion = Integer.valueOf(String.valueOf(settings.MinAndroidValidVersion).replace(".", "").trim());
            GlobalData data = GlobalData.getInstance();
            int sdkVersionCode;
            try {
                sdkVersionCode = Integer.parseInt(data.context.getString(R.string.brilanex_lib_version_name).replace(".", ""));
            }
            catch (Exception e) {
                Log.error(data.tag, "GlobalData.getBrilanexSDKVersionCode() - Error parsing versionName");
                sdkVersionCode = 0;
            }
            // If the SDK version name could not be parsed, sdkVersionCode is 0, so any positive
            // minimum makes this false.
            if (minAndroidValidVersion > sdkVersionCode)
                retVal = false;
        }
        catch (Exception e) {
            Log.errorWithThrowable(tag, "", e);
        }
        
        return retVal;
    }

    /**
     * Same comparison as isMinAndroidVersionValid, but with settings.CurrentAndroidVersion. It
     * returns false only when that value, with dots removed, is greater than the SDK version code;
     * errors leave it true.
     */
    public final boolean isCurrentAndroidVersionValid()
    {
        boolean retVal = true;
        
        try {
            int currentAndroidVersion = Integer.valueOf(String.valueOf(settings.CurrentAndroidVersion).replace(".", "").trim());
            GlobalData data = GlobalData.getInstance();
            int sdkVersionCode;
            try {
                sdkVersionCode = Integer.parseInt(data.context.getString(R.string.brilanex_lib_version_name).replace(".", ""));
            }
            catch (Exception e) {
                Log.error(data.tag, "GlobalData.getBrilanexSDKVersionCode() - Error parsing versionName");
                sdkVersionCode = 0;
            }
            if (currentAndroidVersion > sdkVersionCode)
                retVal = false;
        }
        catch (Exception e) {
            Log.errorWithThrowable(tag, "", e);
        }
        
        return retVal;
    }

	/**
	 * Stored as a long; resetIfVersionChanged and getDiagnosticInfo read it back from the same
	 * key.
	 */
	public final void setVersionCode(long versionCode) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putLong("VERSION_CODE", versionCode).apply();
	}

	public final void setFileName(String fileName) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putString("FILE_NAME", fileName).apply();
	}

	public final void setTimestamp(long timestamp) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putLong("TIMESTAMP", timestamp).apply();
	}

	public final void setDeviceName(String deviceName) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putString("DEVICE_NAME", deviceName).apply();
	}

	public final void setDownloadTime(long downloadTime) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putLong("DOWNLOAD_TIME", downloadTime).apply();
	}

	public final void setTimestampDefaultSettings(long timeStamp) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putLong("TIMESTAMP_DEFAULT_SETTINGS", timeStamp).apply();
	}

	public final void setDefaultSettingsFileName(String fileName) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putString("FILE_NAME_DEFAULT_SETTINGS", fileName).apply();
	}

	/**
	 * getDiagnosticInfo shows Integer.MAX_VALUE as "Perfect match" and any other value as its
	 * number.
	 */
	public final void setScore(int score) {
		application.getSharedPreferences("SavedPrefsInfo", 0).edit().putInt("SCORE", score).apply();
	}

	/**
	 * Levels are cumulative by declaration order: AudioVideo caches audio and video, and AllMedia
	 * adds images. Reordering the constants changes both checks.
	 */
	public enum CacheType {
		Off,
		AudioVideo,
		AllMedia;

		public boolean cacheAudioVideo() {
			return ordinal() >= CacheType.AudioVideo.ordinal();
		}

		public boolean cacheImages() {
			return ordinal() >= CacheType.AllMedia.ordinal();
		}
	}

	public enum CmsType {
		OldServer,
		S3AllMarkers,
		S3OnLine;

		/**
		 * True for S3AllMarkers and S3OnLine. Because isOffline is true for S3AllMarkers as well,
		 * that constant is both S3 and offline.
		 */
		public boolean isS3() { return ordinal() >= S3AllMarkers.ordinal(); }
		/**
		 * True for OldServer and S3AllMarkers; only S3OnLine returns false.
		 */
		public boolean isOffline() { return ordinal() <= S3AllMarkers.ordinal(); }
	};

	/**
	 * The selected constant is stored by ordinal in the "webad_env" preference, so the declaration
	 * order is part of the stored format (QA is 0 and PROD is 1).
	 */
	public enum BrilanexAdEnv {
		QA ("QA"),
		PROD ("PRODUCTION"),
		NATIVE ("NATIVE"),
		DEV ("DEV");

		private String name;

		BrilanexAdEnv(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * The constant name is stored in the persistent "view_mode" key and matched, with spaces
	 * ignored and case ignored, against the view_mode_entries string array.
	 */
	public enum ScannerViewMode {
		Normal,
		Troubleshoot,
		DeviceTester;
	}

	public enum ContentDistribution {
		DIRECT ("DIRECT"),
		CDN ("CDN");

		private String contentDistribution;

		ContentDistribution(String contentDistribution) {
			this.contentDistribution = contentDistribution;
		}

		public String getValue() {
			return contentDistribution;
		}
	}

	/**
	 * Accepts input only while the resulting number stays within the range (bounds in either order).
	 */
	public static final class RangeInputFilter implements InputFilter {

        /**
         * Stored as doubles so that decimal input such as "0.5" can be compared against integer
         * bounds.
         */
        public final double min, max;

        public RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Returning null accepts the edit unchanged, and returning "" discards the typed text.
         */
        @Override
        public final CharSequence filter(
                final CharSequence src,
                final int start,
                final int end,
                final Spanned dest,
                final int dstart,
                final int dend
        ) {
            // Appends the new text to the whole current text, whatever the cursor position. With
            // range 1..50, typing "5" after "4" checks "45" and is accepted, while typing "6"
            // after "5" checks "56" and is rejected.
            final String str = dest.toString() + src.toString();
            // A lone minus sign is let through so that a negative number can be started, even
            // though "-" alone does not parse.
            if (str.equals("-")) {
                return null;
            } else {
                try {
                    final double val = Double.parseDouble(str);
                    // Bounds may be given in either order, so new RangeInputFilter(10, 0) behaves
                    // like (0, 10).
                    final double rmax = max > min ? max
                            : min;
                    final double rmin = max > min ? min : max;
                    final boolean inRange = val >= rmin && val <= rmax;
                    if (inRange)
                        return null;
                } catch (final NumberFormatException ignore) {}

                // Reached when the text is out of range or does not parse as a number.
                return "";
            }
        }
    }
	
	/**
	 * Initialize sdk preferences.
	 */
	public final void loadSettings()
	{
	    // Refreshes the cached public fields from overrides and the SDK preferences.
	    // refreshPreferenceSummary calls it after each preference update, and initialize calls it
	    // last.
	    String s = "Exposure_Compensation_Type";
	    if (isC2ApiEnabled())
	        s = "c2_exposure_compensation_type";
        // continues_capital is the fallback. A stored text that matches none of the three resource
        // strings keeps this id.
        int defVal = R.string.continues_capital;

        String val = application.getString(defVal);
	    // An override for the exposure key is used as-is, and the stored preference is not read.
	    if (overrides!=null && overrides.containsKey(s))
	        val = overrides.get(s);
	    else 
	        val = getSdkPrefs().getString(s, val);
	    
	    // Maps the stored text back to its resource id. For example, text equal to the
	    // manual_capital string sets the field to R.string.manual_capital.
	    if (val.equals(application.getString(R.string.manual_capital)))
	        defVal = R.string.manual_capital;
	    else if (val.equals(application.getString(R.string.disabled_capital)))
	        defVal = R.string.disabled_capital;
	    else if (val.equals(application.getString(R.string.continues_capital)))
	        defVal = R.string.continues_capital;
	    
	    exposureCompensationType = defVal;
	    final SharedPreferences sharedPreferences = getSdkPrefs();
	    
	    displayFps = sharedPreferences.getBoolean("Display_FPS", false);
	    // Crop area display defaults to on when the key is absent.
	    displayCropArea = sharedPreferences.getBoolean("Display_CropArea", true);
	    displayEngineLog = sharedPreferences.getBoolean("Display_EngineLog", false);
	    // The older boolean key only supplies the default for the string mode key that follows.
	    markerViewMode = (sharedPreferences.getBoolean("show_marker_image", false)? 1 :	0);
        try {
            final String markerViewModeStr = sharedPreferences.getString(
                    "marker_image_view_mode",
                    String.valueOf(markerViewMode)
                );
            markerViewMode =Integer.parseInt(markerViewModeStr);
        }
        catch (Exception e) {
            Log.errorWithThrowable(tag, "Error: failed to update mMarkerImageViewMode", e);
            // Writes the boolean-derived value back so that the next load parses.
            sharedPreferences.edit().putString("marker_image_view_mode", String.valueOf(markerViewMode)).apply();
        }
        
        continuousOptionalDetections = sharedPreferences.getBoolean("continuously_update_optional_detections", true);
        captureOnlyFalseDetection = sharedPreferences.getBoolean("capture_only_false_detection", false);
        
        try {
            final String captureDetectionThresholdStr = sharedPreferences.getString(
                    "capture_detection_threshold",
                    "0"
                );
            // Defaults to 0 when the key is absent. A non-numeric value leaves the field at
            // whatever it held before.
            captureDetectionThreshold =Integer.parseInt(captureDetectionThresholdStr);
        }
        catch (Exception e) {
            Log.errorWithThrowable(tag, "Error: failed to update mCaptureDetectionThreshold", e);
            sharedPreferences.edit().putString("capture_detection_threshold", String.valueOf(captureDetectionThreshold)).apply();
        }

		// Marks the cached fields as current.
		refreshPending = false;
	}

	/**
	 * Sets the summary shown for one preference from its current value. For some keys it also
	 * appends camera limits, mirrors the value into the persistent file, or applies the change. It
	 * returns early on null and always ends by reloading the cached fields.
	 */
	public final void refreshPreferenceSummary(Preference preference)
	{

		if (preference == null) return;

		if (preference instanceof ListPreference)
			preference.setSummary(((ListPreference) preference).getEntry());

		if (preference instanceof EditTextPreference)
		{
			String summary = ((EditTextPreference) preference).getText();

			// Hides the value of any edit-text preference whose title contains "assword".
			if (preference.getTitle().toString().contains("assword"))
				summary = "******";

			preference.setSummary(summary);
		}
		
		if (preference instanceof MultiSelectListPreference)
			preference.setSummary(((MultiSelectListPreference) preference).getValues().toString());
		
		CameraContainer camera = CameraContainer.getInstance();
		if (preference.getKey() != null) {
		    if (preference.getKey().equals("Exposure_Compensation_Type")
		        || (preference.getKey().equals("c2_exposure_compensation_type"))) 
		    {
		        // Camera limits are added only while a camera is selected; otherwise the plain
		        // value is shown.
		        if (camera.isCameraSelected()) {
    		        String minval = "(Min = " + camera.getMinExposureCompensation() + ",  Max = " + camera.getMaxExposureCompensation() + ")";
    		        minval = preference.getSummary() + "  " + minval;
    		        preference.setSummary(minval);
		        }
		    }
		    else if (preference.getKey().equals("camera_zoom") || (preference.getKey().equals("c2_camera_zoom"))) {
		    	if (camera.isCameraSelected()) {
    		        // The minimum shown is 1 under Camera2 and 0 under Camera1. The maximum comes
    		        // from the selected camera.
    		        preference.setTitle("Zoom (Min = " + ((isC2ApiEnabled())?1:0) + ",  Max = " + camera.getMaxZoom() + ")");
		    	}
            }
		    else if (preference.getKey().equals("ColorMatrix"))    {
                // Needs colorMatrices, so initialize must have run before this key is refreshed.
                preference.setSummary("Current matrix: "+colorMatrices.getActiveColorMatrix().getName());
		    }
		    else if (preference.getKey().equals("test_mode_marker"))    {
				preference.setSummary(getSdkPrefs().getString("test_mode_marker", ""));
            }
		
		    // The key-specific blocks below cast to a fixed preference type, so each key must
		    // belong to that type of preference or the cast throws. Blank values remove the key
		    // from both files.
		    if (preference.getKey().equals("Application_Key")) {
		        String val = ((EditTextPreference)preference).getText();
		        if (val!=null && val.length()>0) {
		        	getPersistentPrefs().edit().putString("Application_Key", val).apply();
		        	getSdkPrefs().edit().putString("Application_Key", val).apply();
                }
		        else {
		        	getPersistentPrefs().edit().remove("Application_Key").apply();
		        	getSdkPrefs().edit().remove("Application_Key").apply();
                }
		    }
		    if (preference.getKey().equals("AppUserID")) {
		        String val = ((EditTextPreference)preference).getText();
		        if (val!=null && val.length()>0) {
		        	getPersistentPrefs().edit().putString("AppUserID", val).apply();
		        	getSdkPrefs().edit().putString("AppUserID", val).apply();
		        }
		        else {
		        	getPersistentPrefs().edit().remove("AppUserID").apply();
		        	getSdkPrefs().edit().remove("AppUserID").apply();
                }
		    }
		    // Unlike the two keys above, an empty context value is left unchanged in both files
		    // rather than removed.
		    if (preference.getKey().equals("Application_Context")) {
		        String val = ((ListPreference)preference).getValue();
		        if (val!=null && val.length()>0) {
		        	getPersistentPrefs().edit().putString("Application_Context", val).apply();
		        	getSdkPrefs().edit().putString("Application_Context", val).apply();
                }
		    }

            // The persistent copy is the one initialize reads to decide whether the version reset
            // check runs.
            if (preference.getKey().equals("settings_update_enabled")) {
                boolean val = ((CheckBoxPreference)preference).isChecked();
                getPersistentPrefs().edit().putBoolean("settings_update_enabled", val).apply();
                getSdkPrefs().edit().putBoolean("settings_update_enabled", val).apply();
            }

            if (preference.getKey().equals("show_notification_icon")) {
                boolean val = ((CheckBoxPreference)preference).isChecked();
                getPersistentPrefs().edit().putBoolean("show_notification_icon", val).apply();
                getSdkPrefs().edit().putBoolean("show_notification_icon", val).apply();
            }

		    if (preference.getKey().equals("brilanex_me_admin")) {
		    	boolean val = ((CheckBoxPreference)preference).isChecked();
		    	getPersistentPrefs().edit().putBoolean("brilanex_me_admin", val).apply();
		    	getSdkPrefs().edit().putBoolean("brilanex_me_admin", val).apply();
		    }

		    if (preference.getKey().equals("temp_web_iad_url")) {
		    	String val = ((EditTextPreference)preference).getText();
		    	getPersistentPrefs().edit().putString("temp_web_iad_url", val).apply();
		    	getSdkPrefs().edit().putString("temp_web_iad_url", val).apply();
		    }

		    if (preference.getKey().equals("gray_iad_buttons_enabled")) {
		    	boolean val = ((CheckBoxPreference)preference).isChecked();
		    	getPersistentPrefs().edit().putBoolean("gray_iad_buttons_enabled", val).apply();
		    	getSdkPrefs().edit().putBoolean("gray_iad_buttons_enabled", val).apply();
		    }

		    if (preference.getKey().equals("show_recent_scans_hidden_buttons")) {
		    	boolean val = ((CheckBoxPreference)preference).isChecked();
		    	getPersistentPrefs().edit().putBoolean("show_recent_scans_hidden_buttons", val).apply();
		    	getSdkPrefs().edit().putBoolean("show_recent_scans_hidden_buttons", val).apply();
		    }

		    // The selected entry text has its spaces removed and is then converted to an enum
		    // name. setScannerViewMode runs only when the mode actually changes, since switching
		    // modes rewrites the SDK preferences.
		    if (preference.getKey().equals("view_mode")) {
		    	ListPreference viewModePref = (ListPreference)	preference;
		    	String val = viewModePref.getValue();
		    	try {
		    		ScannerViewMode scannerViewMode = ScannerViewMode.valueOf(val.replace(" ", ""));
		    		if (scannerViewMode != getScannerViewMode())
		    			setScannerViewMode(scannerViewMode);
		    	}
		    	catch (Exception e) {
		    		Log.errorWithThrowable(tag, "getScannerViewMode: ScannerViewMode." + val + " doesn't exist", e);
		    		// On an unknown entry, the list is reset to the current mode's name.
		    		viewModePref.setValue(getScannerViewMode().name());
		    	}
		    }

		    // getEventsCollectorUrl normalises and validates the stored text. Only a non-empty
		    // valid URL is pushed into EndpointConfig, so an invalid entry leaves the current
		    // endpoint unchanged.
		    if (preference.getKey().equals("events_collector_custom_url")) {
		    	String url = getInstance().getEventsCollectorUrl();
		    	if (url != null && !url.isEmpty()) {
		    		EndpointConfig.INSTANCE.eventsCollectorUrl = getInstance().getEventsCollectorUrl();
		    	}
		    }
		}

		// Runs after any mirroring above so that the cached fields see the new values.
		loadSettings();
	}
	
	// should work with PreferenceCategory and PreferenceScreen
	public final void refreshSummaries(Preference preference) {
		// Recurses through groups and refreshes only leaf preferences, so loadSettings runs once
		// for each leaf.
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) preference;
			for (int i = 0; i < group.getPreferenceCount(); i++)
				refreshSummaries(group.getPreference(i));
		}
		else {
			refreshPreferenceSummary(preference);
		}
	}

	/**
	 * @return the sdkPrefs
	 */
	public final SharedPreferences getSdkPrefs() {
		// Mode 0 is the private mode. All SDK keys, including the c2_ variants, live in this file.
		return application.getSharedPreferences("Brilanex_preferences", 0);
	}

    public final SharedPreferences getPersistentPrefs() {
        return application.getSharedPreferences("Persistent_preferences", 0);
    }

	public final ScannerViewMode getScannerViewMode() {
		// Reads the enum name from the persistent file. The SDK file's "view_mode" holds the
		// display entry instead. An unknown value falls back to Normal.
		String val = getPersistentPrefs().getString("view_mode", ScannerViewMode.Normal.name());
		try {
			return ScannerViewMode.valueOf(val);
		}
		catch (Exception e) {
			Log.errorWithThrowable(tag, "getScannerViewMode: ScannerViewMode." + val + " doesn't exist", e);
			return ScannerViewMode.Normal;
		}
	}

    /**
     * Switches modes by backing up and restoring the SDK preferences. The callback is notified
     * before any preference changes, with the old and new modes.
     */
    public final void setScannerViewMode(ScannerViewMode scannerViewMode) {
		ScannerViewMode oldScannerViewMode = getScannerViewMode();
		if (Brilanex.getInstance().getBrilanexModeCallback() != null)
			Brilanex.getInstance().getBrilanexModeCallback().onModeChange(oldScannerViewMode, scannerViewMode);

        // restore backup values
        switch (oldScannerViewMode) {
            case Troubleshoot:
            case DeviceTester:
                // Leaving a test mode copies the backup over the SDK preferences and then empties
                // the backup. Keys present only in the current preferences are not removed by this
                // copy.
                writePrefsMap("Brilanex_preferences", application.getSharedPreferences("Brilanex_preferences_backup", 0).getAll());
                application.getSharedPreferences("Brilanex_preferences_backup", 0).edit().clear().apply();
                break;
            default:
                break;
        }

        switch (scannerViewMode) {
            case Troubleshoot:
            case DeviceTester:
                // move original settings to backup
                writePrefsMap("Brilanex_preferences_backup", getSdkPrefs().getAll());
                //set default values
                getSdkPrefs().edit().putBoolean("Show_shoot_button", true).apply();
                getSdkPrefs().edit().putBoolean("share_saved_images", true).apply();
                displayCropArea = false;
                getSdkPrefs().edit().putBoolean("Display_CropArea", false).apply();
                // Stores the disabled_capital text under the exposure key for the current camera
                // API and caches its id.
                setExposureCompensationType(R.string.disabled_capital);

                // The unit matrix becomes active, but initialize reloads colorMatrices just after.
                // Whether it stays active therefore depends on what setActiveColorMatrix persists.
                ColorMatrixContainer.ColorMatrix unitMatrix = new ColorMatrixContainer.ColorMatrix(ColorMatrixContainer.ColorMatrix.UnitMatrixName, ColorMatrixContainer.ColorMatrix.UnitMatrix);
                colorMatrices.setActiveColorMatrix(unitMatrix);

                // Re-runs the reset check, the matrix and settings loads, the defaults and
                // loadSettings, so the cached fields match the rewritten preferences.
                initialize();

                break;
            default:
                displayCropArea = true;
                getSdkPrefs().edit().putBoolean("Display_CropArea", true).apply();
                initialize();
                break;
        }

        // store the matching view mode entry for the settings list, and the mode's name, which
        // getScannerViewMode reads
        String[] viewModes = application.getResources().getStringArray(R.array.view_mode_entries);
        // Both view_mode keys are written only on a match, so getScannerViewMode keeps returning
        // the old mode until then.
        boolean found = false;
        for (String viewModeName : viewModes) {
            // Spaces are stripped from the entry and case is ignored. For example, an entry
            // written "Device Tester" would match DeviceTester.
            if (scannerViewMode.name().equalsIgnoreCase(viewModeName.replace(" ", ""))) {
                getSdkPrefs().edit().putString("view_mode", viewModeName).apply();
                getPersistentPrefs().edit().putString("view_mode", scannerViewMode.name()).apply();
                found = true;
                break;
            }
        }
        if (!found) {
            Log.error(tag, "setViewMode() Error: ViewModes."+scannerViewMode.name()+" doesn't match pref_strings.view_mode_entries");
            // Falls back to Normal through a recursive call, which repeats the backup and restore
            // steps for that mode.
            setScannerViewMode(ScannerViewMode.Normal);
        }
	}

    public final void setShowSettingsButton(boolean show) {
		getSdkPrefs().edit().putBoolean("show_settings_button", show).apply();
	}

    public final void setLastBrowsingPath(String path) {
        getPersistentPrefs().edit().putString("last_browsing_path", path).apply();
    }
	
    /**
     * Reads the SDK preference directly, so overrides do not apply here, unlike isQrCodeEnabled.
     */
    public final boolean isBarcodeScannerEnabled() {
		return getSdkPrefs().getBoolean("scanner_barcode_enabled", false);
	}
    
    public final boolean isQrCodeEnabled() {
		return getBooleanPref(true, "scanner_QR_code_enabled");
	}
    
    /**
     * Any value above 1 is clamped: a stored "3" is rewritten as "1" and 1 is returned. Values of
     * 1 or less, including negatives, are returned unchanged. A non-numeric value makes getIntPref
     * throw.
     */
    public final int getExposureCompensationFactor() {
        String s = "Exposure_Compensation_Factor";
        if (isC2ApiEnabled())
            s = "c2_exposure_compensation_factor";
        
        int retVal = getIntPref(s, 1);
        if (retVal>1) {
            getSdkPrefs().edit().putString(s, "1").apply();
            retVal = 1;
        }
        return retVal;
    }
	
    public final int getCmsVersionCheckInterval() {
        int interval = 5;
        try {
            // The interval is stored as a string. A non-numeric value is reset to "5".
            interval = Integer.parseInt(getSdkPrefs().getString("CMS_version_check_interval", String.valueOf(interval)));
        }
        catch (Exception e) {
            e.printStackTrace();
            getSdkPrefs().edit().putString("CMS_version_check_interval", "5").apply();
            interval = 5;
        }
        
        return interval;
    }
    
    /**
     * Stored as text under the key for the current camera API.
     */
    public final void setCameraZoom(float zoom) {
        String zoomId = "camera_zoom";
        if (isC2ApiEnabled())
            zoomId = "c2_camera_zoom";
        getSdkPrefs().edit().putString(zoomId, String.valueOf(zoom)).apply();
    }
    
    public final CmsType getCmsType() {
        CmsType retVal = CmsType.S3OnLine;
        // The enum is stored by ordinal as a string, and the default S3OnLine has ordinal 2.
        String retValNum = getSdkPrefs().getString("cms_type", String.valueOf(retVal.ordinal()));
        try {
            // Both a non-numeric value and an index outside 0 to 2 (for example "7") are caught,
            // and "2" is stored back.
            retVal = CmsType.values()[Integer.valueOf(retValNum)];
        } catch (Exception e) {
            Log.errorWithThrowable(tag, "getCmsType: CmsType." + retValNum + " doesn't exist", e);
            getSdkPrefs().edit().putString("cms_type", String.valueOf(retVal.ordinal())).apply();
        }
        return retVal;
    }
    
    public final boolean isC2ApiEnabled() {
        return getBooleanPref(false, "c2_api_enabled");
    }
    
    public final boolean isShowMovementState() {
        // The key follows the camera API, and overrides are checked first.
        return getBooleanPref(false, (isC2ApiEnabled() ? "c2_show_movement_state" : "show_movement_state"));
    }
    
    public final boolean getBooleanPref(boolean paramDefaultValue, String paramPrefKey){
        boolean retVal = paramDefaultValue;
        if (overrides!=null && overrides.containsKey(paramPrefKey)){
            // Boolean.parseBoolean yields true only for "true", in any case. Any other override
            // text, including null, gives false, and the default is ignored once an override
            // exists.
            retVal = Boolean.parseBoolean(overrides.get(paramPrefKey));
        }
        else  {
            retVal = getSdkPrefs().getBoolean(paramPrefKey, paramDefaultValue);
        }
        
        return retVal;
    }
    
    public final void clearDeviceComments() {
        // Stores an empty string rather than removing the key.
        getSdkPrefs().edit().putString("device_settings_comments", "").apply();
    }

	public final int getRequestWidth() {
		int screenWidth = GlobalData.getInstance().getScreenWidth();
		// Multiplies before dividing to keep integer precision. For example, 50 percent of 1080
		// gives 540.
		int requestWidth = getRequestFramePercent() * screenWidth / 100;
		// A result of zero or less happens when the percent is 0 or the screen width is not known
		// yet. Only then is REQ_WIDTH read, with 540 used and stored if it does not parse.
		if (requestWidth <= 0) {
			try {
				requestWidth = Integer.parseInt(getSdkPrefs().getString("REQ_WIDTH", "540"));
			} catch (Exception ex) {
				ex.printStackTrace();
				getSdkPrefs().edit().putString("REQ_WIDTH", "540").apply();
				requestWidth = 540;
			}
		}
		return requestWidth;
	}

	public final int getRequestHeight() {
		int screenHeight = GlobalData.getInstance().getScreenHeight();
		// Same rule as getRequestWidth, with REQ_HEIGHT and a fallback of 960.
		int requestHeight = getRequestFramePercent() * screenHeight / 100;
		if (requestHeight <= 0) {
			try {
				requestHeight = Integer.parseInt(getSdkPrefs().getString("REQ_HEIGHT", "960"));
			} catch (Exception ex) {
				ex.printStackTrace();
				getSdkPrefs().edit().putString("REQ_HEIGHT", "960").apply();
				requestHeight = 960;
			}
		}
		return requestHeight;
	}

	public final int getRequestFramePercent() {
		int percent = 50;
		try {
			// getIntPref throws on non-numeric text, including override text. Here that resets the
			// stored value to "50" and keeps 50.
			percent = getIntPref("REQ_FRAME_PERCENT", percent);
		} catch (Exception ex) {
			ex.printStackTrace();
			getSdkPrefs().edit().putString("REQ_FRAME_PERCENT", "50").apply();
		}  

		return percent;
	}

	/**
	 * Builds label and value pairs in a fixed display order from the application info and the
	 * saved-info file. Every timestamp that is missing or 0 is shown as "Never", and missing names
	 * are shown as "None".
	 */
	public final ArrayList<Pair<String, String>> getDiagnosticInfo() {
		ArrayList<Pair<String, String>> diagnosticInfo = new ArrayList<Pair<String, String>>();
		GlobalData data = GlobalData.getInstance();
		ApplicationInfo applicationInfo = data.context.getApplicationInfo();
		int labelRes = applicationInfo.labelRes;
		String appName;
		// Without a label resource, the non-localized label is used, and "Brilanex" is used when
		// that is also absent.
		if (labelRes == 0) {
			CharSequence nonLocalizedLabel = applicationInfo.nonLocalizedLabel;
			appName = nonLocalizedLabel == null ? "Brilanex" : nonLocalizedLabel.toString();
		}
		else {
			appName = data.context.getString(labelRes);
		}
		diagnosticInfo.add(new Pair<String, String>("Application_name", appName));
		diagnosticInfo.add(new Pair<String, String>("Package_name", application.getPackageName()));
		long cmsVersionCheck = application.getSharedPreferences("SavedPrefsInfo", 0).getLong("CMS_VERSION_CHECK", 0);
		diagnosticInfo.add(new Pair<String, String>(
				"Last_CMS_database_check",
				cmsVersionCheck > 0 ? GlobalData.displayDateFormat.format(new Date(cmsVersionCheck)) : "Never"));
		String fileNameDefaultSettings = application.getSharedPreferences("SavedPrefsInfo", 0).getString("FILE_NAME_DEFAULT_SETTINGS", "None");
		diagnosticInfo.add(new Pair<String, String>("Downloaded_default_file_name", fileNameDefaultSettings));
		long timestampDefaultSettings = application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP_DEFAULT_SETTINGS", 0);
		diagnosticInfo.add(new Pair<String, String>(
			"Default Timestamp",
			timestampDefaultSettings > 0 ? GlobalData.displayDateFormat.format(new Date(timestampDefaultSettings)) : "Never"));

		long downloadTime = application.getSharedPreferences("SavedPrefsInfo", 0).getLong("DOWNLOAD_TIME", 0);
		diagnosticInfo.add(new Pair<String, String>(
				"Download_time", downloadTime > 0 ? GlobalData.displayDateFormat.format(new Date(downloadTime)) : "Never"));

		String fileName = application.getSharedPreferences("SavedPrefsInfo", 0).getString("FILE_NAME", "None");
		diagnosticInfo.add(new Pair<String, String>("Downloaded_file_name", fileName));


		long timestamp = application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP", 0);

		diagnosticInfo.add(new Pair<String, String>("Timestamp", timestamp > 0 ? GlobalData.displayDateFormat.format(new Date(timestamp)) : "Never"));


		final String PerfectMatchVersion = "Perfect match";
		int deviceNameCompareVersionCode = application.getSharedPreferences("SavedPrefsInfo", 0).getInt(
				"SCORE", 0);
		// setScore marks an exact device name match with Integer.MAX_VALUE.
		String deviceNameCompareVersion = (deviceNameCompareVersionCode ==
				Integer.MAX_VALUE) ? PerfectMatchVersion : String.valueOf(deviceNameCompareVersionCode);
		diagnosticInfo.add(new Pair<String, String>("Device_name_compare_score", deviceNameCompareVersion));

		String deviceName = application.getSharedPreferences("SavedPrefsInfo", 0).getString(
				"DEVICE_NAME",
				"None");
		diagnosticInfo.add(new Pair<String, String>("Saved_device_name", deviceName));
		String currentDeviceName = Devices.getSimpleName();
		diagnosticInfo.add(new Pair<String, String>("Current_device_name", currentDeviceName));

		// This is the value saved by resetIfVersionChanged, not a fresh parse of the library
		// version name.
		String sdkVersionCode = String.valueOf(application.getSharedPreferences("SavedPrefsInfo", 0)
				.getLong("VERSION_CODE", 0));
		diagnosticInfo.add(new Pair<String, String>("Application_version_code", sdkVersionCode));

		return diagnosticInfo;
	}
    
    public final String getApplicationContextId() {
        // Read only from the persistent file, which refreshPreferenceSummary keeps in step with
        // the settings list. The fallback is "3".
        return getPersistentPrefs().getString("Application_Context", "3");
    }
    
    public final String getApplicationKey() {
        // The fallback is the "WebAd" entry of defaultValues, and initDefaults creates that map
        // empty.
        return getPersistentPrefs().getString("Application_Key", defaultValues.get("WebAd"));
    }

    
    public final BrilanexAdEnv getBrilanexAdEnv() {
        BrilanexAdEnv retVal = BrilanexAdEnv.PROD;
        // The default is PROD, ordinal 1, kept as a string because the preference is stored as
        // text.
        String retValNum = String.valueOf(retVal.ordinal());

        //let's check if overriden by xml
        if (overrides!=null && overrides.containsKey("webad_env")) {
            retValNum = overrides.get("webad_env");
        }
        // retrieve from preferences (runtime)
        else {
            retValNum = getSdkPrefs().getString("webad_env", retValNum);
        }
        try {
          // A non-numeric value or an index outside 0 to 3 is caught and "1" is stored back. This
          // also happens when the bad value came from overrides.
          retVal = BrilanexAdEnv.values()[Integer.valueOf(retValNum)];
        } catch (Exception e) {
            Log.errorWithThrowable(tag, "getBrilanexAdEnv: BrilanexAdEnv." + retValNum + " doesn't exist", e);
        	getSdkPrefs().edit().putString("webad_env", String.valueOf(retVal.ordinal())).apply();
        }
        return retVal;
    }

    public final boolean isWebAdEnabled() {
        // True for QA, PROD and DEV.
        return (getBrilanexAdEnv()!=BrilanexAdEnv.NATIVE);
    }
    
    public final void setTestModeMarker(String val) {
        getSdkPrefs().edit().putString("test_mode_marker", val).apply();
    }
    
    public final ColorMatrixContainer getColorMatrices() {
        return colorMatrices;

    }

    public final void setLastScannedImage(boolean lastScannedImageProcessed, String lastScannedImage) {
        // One editor and a single apply write the path and its processed flag together.
        SharedPreferences.Editor editor = getPersistentPrefs().edit();
        editor.putString("last_scanned_image", lastScannedImage);
        editor.putBoolean("last_scanned_image_processed", lastScannedImageProcessed);
        editor.apply();
    }
    
    public final void setExposureCompensationType(int val) {
        // Takes a string resource id. The resource text, not the id, is stored, and loadSettings
        // later maps that text back to the id.
        this.exposureCompensationType = val;
        String s = "Exposure_Compensation_Type";
        if (isC2ApiEnabled())
            s = "c2_exposure_compensation_type";
        getSdkPrefs().edit().putString(s, application.getString(val)).apply();
    }

    public final CameraContainer.FocusMode getFocusMode() {
        CameraContainer.FocusMode focusMode = CameraContainer.FocusMode.infinity;
        String s = "focus_mode";
        if (isC2ApiEnabled())
            s = "c2_focus_mode";
        try {
            // The mode is stored by ordinal under the key for the current camera API. Both a
            // non-numeric value and an index past the last FocusMode are caught, and the infinity
            // ordinal is stored back.
            int ordinal = Integer.parseInt(getSdkPrefs().getString(s, "" + focusMode.ordinal()));
            focusMode = CameraContainer.FocusMode.values()[ordinal];
        }
        catch (Exception e) {
            e.printStackTrace();
            getSdkPrefs().edit().putString(s, "" + focusMode.ordinal()).apply();
        }
        return focusMode;
    }

    public final int getGpuEngineViewMode() {
        int mode = 0;
        try {
            // A non-numeric value is reset to "0" and returns 0. Numeric values are returned
            // without a range check.
            mode = Integer.parseInt(getSdkPrefs().getString("gpu_engine_view_mode", String.valueOf(0)));
        }
        catch (Exception e) {
            e.printStackTrace();
            getSdkPrefs().edit().putString("gpu_engine_view_mode", "0").apply();
        }
        return mode;
    }

    public final CameraContainer.WhiteBalanceMode getWhiteBalanceMode() {
        String s = "white_balance";
        if (isC2ApiEnabled())
            s = "c2_white_balance";
        int index;
        try {
            // A non-numeric index is reset to "0". Each numeric value outside 0 to 7 also gives
            // auto, but is left stored.
            index = Integer.parseInt(getSdkPrefs().getString(s, "0"));
        }
        catch (Exception e) {
            e.printStackTrace();
            getSdkPrefs().edit().putString(s, "0").apply();
            index = 0;
        }
        switch (index) {
            case 0:
                return CameraContainer.WhiteBalanceMode.auto;
            case 1:
                return CameraContainer.WhiteBalanceMode.daylight;
            case 2:
                return CameraContainer.WhiteBalanceMode.cloudy_daylight;
            case 3:
                return CameraContainer.WhiteBalanceMode.fluorescent;
            case 4:
                return CameraContainer.WhiteBalanceMode.warm_fluorescent;
            case 5:
                return CameraContainer.WhiteBalanceMode.incandescent;
            case 6:
                return CameraContainer.WhiteBalanceMode.shade;
            case 7:
                return CameraContainer.WhiteBalanceMode.twilight;
            default:
                return CameraContainer.WhiteBalanceMode.auto;
        }
    }

    
    public final File getSharedPrefsDir() {
        // Resolves the shared_prefs directory next to the app's files directory and creates it if
        // it is missing.
        File dir = new File(application.getFilesDir(), "../shared_prefs");
        dir.mkdirs();
        return dir;
    }
    
    /**
     * Copies each entry into the named preference file through one editor and commits with a
     * single apply. Existing keys missing from the map are kept.
     */
    public final void writePrefsMap(String name, Map<String, ?> prefsMap) {
    	SharedPreferences.Editor e = application.getSharedPreferences(name, 0).edit();
    	for (String s : prefsMap.keySet()) {
    		// Only String, Boolean, Integer, Long and Float values are copied. Any other value,
    		// such as a string set or null, is logged and skipped.
    		Object o = prefsMap.get(s);
    		if (o instanceof String)
    			e.putString(s, o.toString());
    		else if (o instanceof Boolean)
    			e.putBoolean(s, (Boolean) o);
    		else if (o instanceof Integer)
    			e.putInt(s, (Integer) o);
    		else if (o instanceof Long)
    			e.putLong(s, (Long) o);
    		else if (o instanceof Float)
    			e.putFloat(s, (Float) o);
    		else
    			Log.warn(tag, "Error parsing prefsMap value type " + o);
    	}
    	e.apply();
    }

	public final String getEventsCollectorUrl() {
		String url = getSdkPrefs().getString("events_collector_custom_url", null);
		if (url != null) {
			if (url.length() > 0) {
				if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
					url = "http://" + url;
				}
			}

			// Text that fails the web URL pattern is dropped and null is written for the key, so
			// it is not checked again.
			if (!Patterns.WEB_URL.matcher(url).matches()) {
				url = null;
				getSdkPrefs().edit().putString("events_collector_custom_url", null).apply();
			}
		}

		return url;
	}
    
    /**
     * Get an int from sdk preferences, check for overrides.
     * @param paramPrefsId The preference name
     * @param paramDefaultValue The default value in case no preference exists.
     */
    public final int getIntPref(String paramPrefsId, int paramDefaultValue){
        // Int preferences are stored as text. An override wins over the stored value, and the
        // default applies only when the key is absent. Non-numeric text throws
        // NumberFormatException to the caller.
        int retVal = paramDefaultValue;
        
        if (overrides!=null && overrides.containsKey(paramPrefsId))
            retVal = Integer.parseInt(overrides.get(paramPrefsId));
        else
            retVal = Integer.parseInt(getSdkPrefs().getString(paramPrefsId, "" + retVal));
        
        return retVal;
    }

}
