/*
 * Hosts a preference screen for the SDK's camera, scanning and environment settings inside an
 * activity whose only view is a container created in code. SettingsActivity adds one
 * SettingsFragment under a fixed tag, asks for the required permissions and closes if they are
 * refused, and pauses and resumes the shared orientation checker along with its own lifecycle. The
 * fragment records the application context, CMS type and ad environment in onCreate, copies
 * several values into both the persistent and the sdk preference stores, inflates the chosen
 * preference XML and wires click handlers for whichever action keys it contains. Between onResume
 * and onPause it listens for stored preference changes; each change refreshes that preference's
 * summary, recomputes which dependent preferences are enabled, and closes the activity if the
 * scanner view mode has left Normal. On destroy, a changed context, CMS type or ad environment
 * clears the loaded data and the recent scans.
 */
package com.brilanex.app_sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;
import app.marker.ResultCallback;

import java.io.File;

public class SettingsActivity extends AppActivity
{
    /**
     * Id given to the container created in onCreate; replaceSettingsFragment adds its new fragment
     * under this id, so onCreate must have run before that is called.
     */
    public int fragmentContainerId;

    /**
     * Swaps the live settings fragment for a fresh one in a single transaction. The old instance
     * is found by its class-name tag and removed, and a new instance is added under the same tag,
     * which rebuilds the whole screen and takes a new snapshot in the fragment's onCreate.
     */
    public static void replaceSettingsFragment(SettingsActivity activity) {
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        activity.getFragmentManager().beginTransaction().remove(fragment).add(activity.fragmentContainerId, new SettingsFragment(),
                SettingsFragment.class.getName()).commit();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View container = new RelativeLayout(this);
        setContentView(container);
        // The fragment tag's hash code doubles as the container's view id. It stays the same when
        // the screen is recreated, so a restored fragment finds its container again.
        // replaceSettingsFragment adds the new fragment to whatever id this field holds.
        fragmentContainerId = SettingsFragment.class.getName().hashCode();
        container.setId(fragmentContainerId);
        // The caller receives RESULT_OK however the screen is left, since nothing in this class
        // sets another result.
        setResult(RESULT_OK);

        // On recreation the fragment manager restores the existing fragment into the container, so
        // adding one again would stack a second copy.
        if(savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().add(fragmentContainerId, new SettingsFragment(), SettingsFragment.class.getName())
                    .commit();
        }

        // The callback closes the screen when permissions are refused, unless the activity is
        // already dead by the time the answer arrives; a grant leaves it open.
        requestPermissions(GlobalData.getInstance().getRequiredPermissions(), new ResultCallback() {
            @Override
            public void onResult(final Object result, final Throwable error) {
                Boolean granted = (Boolean) result;
                if (!isDead() && !granted) {
                    finish();
                }
            }
        });
    }

    @Override
    public final void onPause()
    {
        // Paused before the superclass so sensor updates stop as the screen leaves the foreground;
        // onResume registers them again.
        SensorOrientationChecker.getInstance().onPause();
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        // Register for sensor updates.
        SensorOrientationChecker.getInstance().onResume();
        // The activity's progress dialog is dismissed on every resume, so none stays over the
        // settings screen.
        getProgressDialog().dismiss();
        super.onResume();
    }

    /**
     * PreferenceFragment and the android.preference classes it uses are deprecated platform APIs;
     * the annotation silences those warnings for the whole nested class.
     */
    @SuppressWarnings("deprecation")
    public final static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
    {
        public final String fragmentTag = SettingsFragment.class.getName();
        public final SettingsHelper settingsHelper = SettingsHelper.getInstance();
        /**
         * Resource id of the preference XML that is actually inflated, set in onCreate from the
         * intent extra or the default.
         */
        public int preferencesResId;
        /**
         * This field, cmsType and adEnv hold the values current when the fragment was created;
         * updatePreferenceStates and onDestroy compare the live values against them to detect a
         * switch.
         */
        public String applicationContext;
        // Export writes the sdk preferences here and import reads them back from here.
        public File settingsFile = new File(Environment.getExternalStorageDirectory(), "Brilanex_preferences.xml");
        public SettingsHelper.CmsType cmsType;
        public SettingsHelper.BrilanexAdEnv adEnv;

        /**
         * Walks the preference tree depth first, recursing into nested groups, and registers this
         * fragment as change listener on every leaf preference. Leaf text fields also get input
         * filters chosen by key, with the first matching branch winning; keys that match none keep
         * their default filters. Call it on the root screen, as onResume does.
         */
        public final void attachPreferenceListeners(Preference preference) {
            if(preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;
                for(int i = 0; i < group.getPreferenceCount(); i++) {
                    Preference pref = group.getPreference(i);
                    if(pref instanceof PreferenceGroup) {
                        attachPreferenceListeners(pref);
                    }
                    else {
                        pref.setOnPreferenceChangeListener(this);
                        if(pref instanceof EditTextPreference) {
                            // Restrict the accepted input of numeric settings.
                            EditTextPreference editPref = (EditTextPreference) pref;
                            CameraContainer container = CameraContainer.getInstance();
                            String key = editPref.getKey();
                            // These key comparisons ignore case, so a key spelled
                            // dark_thresholds_red gets the same filter.
                            if (key.equalsIgnoreCase("Dark_Thresholds_Red") || key.equalsIgnoreCase("Dark_Thresholds_Green")
                                    || key.equalsIgnoreCase("Dark_Thresholds_Blue")) {
                                editPref.getEditText().setFilters(SettingsHelper.DARK_THRESHOLD_FILTERS);
                            }
                            else if (key.equalsIgnoreCase("Bright_Thresholds_Red") || key.equalsIgnoreCase("Bright_Thresholds_Green")
                                    || key.equalsIgnoreCase("Bright_Thresholds_Blue")) {
                                editPref.getEditText().setFilters(SettingsHelper.BRIGHT_THRESHOLD_FILTERS);
                            }
                            else if (key.equalsIgnoreCase("Color_Optimization_Min_Range_Red")
                                    || key.equalsIgnoreCase("Color_Optimization_Min_Range_Green")
                                    || key.equalsIgnoreCase("Color_Optimization_Min_Range_Blue")
                                    || key.equalsIgnoreCase("Color_Optimization_Max_Range_Red")
                                    || key.equalsIgnoreCase("Color_Optimization_Max_Range_Green")
                                    || key.equalsIgnoreCase("Color_Optimization_Max_Range_Blue")) {
                                editPref.getEditText().setFilters(SettingsHelper.NUMERIC_FILTERS);
                            }
                            else if (key.equalsIgnoreCase("Prob_Size")) {
                                editPref.getEditText().setFilters(SettingsHelper.PROB_SIZE_FILTERS);
                            }
                            else if (key.equalsIgnoreCase("Quality_Threshold")) {
                                editPref.getEditText().setFilters(SettingsHelper.NUMERIC_FILTERS);
                            }
                            else if (key.equalsIgnoreCase("REQ_FRAME_PERCENT")) {
                                editPref.getEditText().setFilters(SettingsHelper.FRAME_PERCENT_FILTERS);
                            }
                            else if (key.equalsIgnoreCase("Exposure_Lock_X_Delta") || key.equalsIgnoreCase("Exposure_Lock_Y_Delta")) {
                                editPref.getEditText().setFilters(SettingsHelper.NUMERIC_FILTERS);
                            }
                            else if (key.startsWith("Exposure_Compensation")) {
                                if (container.isCameraSelected()) {
                                    InputFilter[] filters = {new SettingsHelper.RangeInputFilter(container.getMinExposureCompensation(), container.getMaxExposureCompensation())};
                                    editPref.getEditText().setFilters(filters);
                                }
                            }
                            else if ((key.startsWith("camera_zoom") || key.startsWith("c2_camera_zoom")) && container.isCameraSelected()) {
                                InputFilter[] filters = {new SettingsHelper.RangeInputFilter(settingsHelper.isC2ApiEnabled() ? 1 : 0,
                                        (int) container.getMaxZoom())};
                                editPref.getEditText().setFilters(filters);
                            }
                        }
                    }
                }
            }
            else {
                attachPreferenceListeners(preference);
            }
        }

        /**
         * Builds the screen. It resets the scanner view mode to Normal, which
         * onSharedPreferenceChanged relies on because any other mode closes the activity on the
         * next change. It then records the context fields, copies several values into both stores,
         * inflates the XML and wires the action handlers. At the end, summaries are refreshed
         * before updatePreferenceStates because that method reads the exposure type's summary to
         * decide what to enable.
         */
        @Override
        public final void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Setup the preference fragment.
            settingsHelper.setScannerViewMode(SettingsHelper.ScannerViewMode.Normal);
            final int minCompensation = settingsHelper.getIntPref(
                    settingsHelper.isC2ApiEnabled() ? "c2_exposure_compensation_min_compensation" : "Exposure_Compensation_Min_Compensation",
                    Integer.MIN_VALUE);
            if (minCompensation < CameraContainer.getInstance().getMinExposureCompensation()) {
                CameraContainer.getInstance().getMinExposureCompensation();
            }
            final int maxCompensation = settingsHelper.getIntPref(
                    settingsHelper.isC2ApiEnabled() ? "c2_exposure_compensation_max_compensation" : "Exposure_Compensation_Max_Compensation",
                    Integer.MAX_VALUE);
            if ((CameraContainer.getInstance().isCameraSelected()) && (maxCompensation > CameraContainer.getInstance().getMaxExposureCompensation())) {
                CameraContainer.getInstance().getMaxExposureCompensation();
            }

            // Taken once per fragment instance; replaceSettingsFragment creates a new instance and
            // so takes a fresh snapshot.
            applicationContext = settingsHelper.getApplicationContextId();
            cmsType = settingsHelper.getCmsType();
            adEnv = settingsHelper.getBrilanexAdEnv();

            // The context id goes to both stores so each holds the same value. The enums are
            // stored as the decimal string of their ordinal, for example "1" for the second
            // constant, so reordering the enum constants changes what stored values mean.
            settingsHelper.getPersistentPrefs().edit().putString("Application_Context", applicationContext).apply();
            settingsHelper.getSdkPrefs().edit().putString("Application_Context", applicationContext).apply();
            settingsHelper.getSdkPrefs().edit().putString("cms_type", String.valueOf(cmsType.ordinal())).apply();
            settingsHelper.getSdkPrefs().edit().putString("webad_env", String.valueOf(adEnv.ordinal())).apply();

            // Update stays on only if the scanner view mode is not DeviceTester and the persistent
            // flag is true or unset; the result is then written to both stores so they agree.
            final boolean settingsUpdateEnabled = settingsHelper.getScannerViewMode() != SettingsHelper.ScannerViewMode.DeviceTester
                    && settingsHelper.getPersistentPrefs().getBoolean("settings_update_enabled", true);
            settingsHelper.getPersistentPrefs().edit().putBoolean("settings_update_enabled", settingsUpdateEnabled).apply();
            settingsHelper.getSdkPrefs().edit().putBoolean("settings_update_enabled", settingsUpdateEnabled).apply();

            // The notification icon can stay on only for the Brilanex package; anywhere else it is
            // written back as false.
            final boolean showNotificationIcon = settingsHelper.getPersistentPrefs().getBoolean("show_notification_icon", false)
                    && GlobalData.getInstance().isBrilanexPackage();
            settingsHelper.getPersistentPrefs().edit().putBoolean("show_notification_icon", showNotificationIcon).apply();
            settingsHelper.getSdkPrefs().edit().putBoolean("show_notification_icon", showNotificationIcon).apply();

            // The store name and mode must be set before addPreferencesFromResource, because
            // inflated preferences bind to the manager's shared preferences at that point; every
            // preference on this screen then reads and writes the private Brilanex_preferences
            // file.
            PreferenceManager prefMngr = getPreferenceManager();
            prefMngr.setSharedPreferencesName("Brilanex_preferences");
            prefMngr.setSharedPreferencesMode(Context.MODE_PRIVATE);
            preferencesResId = R.xml.brilanex_private_preferences;
            // A caller can choose another preference XML through the "SettingsActivity" intent
            // extra; brilanex_private_preferences is the default.
            preferencesResId = getActivity().getIntent().getIntExtra("SettingsActivity", preferencesResId);
            addPreferencesFromResource(preferencesResId);

            // Each action handler is attached only if its key exists in the inflated XML, since a
            // caller-supplied resource may omit any of them; every handler receives this fragment.
            Preference pref = findPreference("ColorMatrix");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ColorMatrixClickListener(this));
            }

            pref = findPreference("test_mode_marker");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new TestModeMarkerClickListener(this));
            }

            pref = findPreference("reset");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ResetClickListener(this));
            }

            pref = findPreference("export_settings");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ExportSettingsClickListener(this));
            }

            pref = findPreference("import_settings");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ImportSettingsClickListener(this));
            }

            pref = findPreference("forget_recent_scans");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ForgetRecentScansClickListener(this));
            }

            pref = findPreference("settings_update_info");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new SettingsUpdateInfoClickListener(this));
            }

            pref = findPreference("device_info");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new DeviceInfoClickListener(this));
            }

            pref = findPreference("engine_constants");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ShowConstantsFileClickListener(this));
            }

            pref = findPreference("scan_image_file");
            if(pref != null) {
                pref.setOnPreferenceClickListener(new ScanImageFileClickListener(this));
            }

            // These lookups cast to CheckBoxPreference, so any XML that declares these keys must
            // use that type. The notification checkbox stays visible but can only be changed in
            // the Brilanex package, matching the value forced above.
            CheckBoxPreference notificationPref = (CheckBoxPreference) findPreference("show_notification_icon");
            if(notificationPref != null) {
                notificationPref.setEnabled(GlobalData.getInstance().isBrilanexPackage());
            }
            CheckBoxPreference c2ApiPref = (CheckBoxPreference) findPreference("c2_api_enabled");
            if(c2ApiPref != null) {
                c2ApiPref.setOnPreferenceClickListener(new C2ApiClickListener(this));
            }

            settingsHelper.refreshSummaries(getPreferenceScreen());
            updatePreferenceStates();
        }

        /**
         * Recomputes the enabled state of dependent preferences from current settings and camera
         * capabilities; it runs at creation and after every stored change. Most keys come in two
         * spellings, a c2_ one and a plain one, picked by isC2ApiEnabled, and keys missing from
         * the XML are skipped.
         */
        public final void updatePreferenceStates() {
            Preference pref = findPreference("c2_api_enabled");
            if(pref != null) {
                pref.setEnabled(true);
            }
            final boolean c2ApiEnabled = settingsHelper.isC2ApiEnabled();
            pref = findPreference(c2ApiEnabled ? "c2_exposure_compensation_type" : "Exposure_Compensation_Type");
            if(pref != null) {
                CameraContainer camMngr = CameraContainer.getInstance();
                // The type can only be chosen when the camera offers a real range; equal bounds,
                // for example 0 and 0, disable it.
                pref.setEnabled((camMngr.getMaxExposureCompensation() != camMngr.getMinExposureCompensation()));
            }
            // The continuous-mode settings below are enabled only when the type's summary begins
            // with the localized continues_capital string, and they are disabled when the type
            // preference is absent.
            final boolean showExposureContinueElements = ((pref != null) && (pref.getSummary().toString().startsWith(getString(R.string.continues_capital))));
            pref = findPreference(c2ApiEnabled ? "c2_exposure_compensation_min_compensation" :
                    "Exposure_Compensation_Min_Compensation");
            if (pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_exposure_compensation_max_compensation" :
                    "Exposure_Compensation_Max_Compensation");
            if (pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_exposure_compensation_factor" :
                    "Exposure_Compensation_Factor");
            if (pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_delay_exposure_compensation_factor" :
                    "Delay_Exposure_Compensation_Factor");
            if (pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_delay_exposure_compensation_on_unempty_log" :
                    "Delay_Exposure_Compensation_on_unempty_log");
            if (pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_continues_exposure_compensation_smart_mode" :
                    "Continues_Exposure_Compensation_smart_mode");
            if (pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_motion_detection_threshold" :
                    "motion_detection_threshold");
            if(pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            pref = findPreference(c2ApiEnabled ? "c2_show_movement_state" :
                    "show_movement_state");
            if(pref != null) {
                pref.setEnabled(showExposureContinueElements);
            }
            final CameraContainer camMngr = CameraContainer.getInstance();
            pref = findPreference("key");
            if(pref != null) {
                // Enabled only when the camera reports a white balance value.
                pref.setEnabled((camMngr.getWhiteBalance() != null));
            }
            pref = findPreference(c2ApiEnabled ? "c2_camera_zoom" : "camera_zoom");
            if(pref != null) {
                pref.setEnabled(camMngr.isZoomSupported());
            }

            // Clear Test Mode Marker if the application context is different than the originally loaded.
            pref = findPreference("test_mode_marker");
            if (pref != null) {
                // Because this runs on every change, the marker is cleared as soon as any of the
                // three values differs from the onCreate snapshot, both in storage and in the
                // shown summary.
                if (!settingsHelper.getApplicationContextId().equals(applicationContext) ||
                        settingsHelper.getCmsType() != cmsType || settingsHelper.getBrilanexAdEnv() != adEnv) {
                    settingsHelper.setTestModeMarker("");
                    pref.setSummary("");
                }
            }

            pref = findPreference("continuously_update_optional_detections");
            if(pref != null) {
                pref.setEnabled(settingsHelper.markerViewMode == 2);
            }
            pref = findPreference("c2_api_enabled");
            // Uses the checkbox's current state rather than isC2ApiEnabled; when both screens
            // exist, exactly one of them is enabled.
            final boolean c2ApiChecked = ((pref != null) && ((CheckBoxPreference) pref).isChecked());

            pref = findPreference("camera2_controls_screen");
            if (pref != null) {
                pref.setEnabled(c2ApiChecked);
            }
            pref = findPreference("camera_controls_screen");
            if (pref != null) {
                pref.setEnabled(!(c2ApiChecked));
            }

            // Ensure requested frame resolution is active/inactive according to requested frame percent value.
            final boolean frameSizeEnabled = (settingsHelper.getRequestFramePercent() <= 0);
            // A value of 0 or below enables the explicit width and height; a positive value such
            // as 50 disables both.
            pref = findPreference("REQ_WIDTH");
            if (pref != null) {
                pref.setEnabled(frameSizeEnabled);
            }
            pref = findPreference("REQ_HEIGHT");
            if (pref != null) {
                pref.setEnabled(frameSizeEnabled);
            }

            pref = findPreference("events_collector_custom_url");
            if(pref != null) {
                // An unset running mode reads as 0, so the custom URL starts enabled; modes 0 and
                // 2 enable it and any other value disables it.
                final int runningMode = settingsHelper.getIntPref("events_collector_running_mode", 0);
                pref.setEnabled((runningMode == 0) || (runningMode == 2));
            }

            pref = findPreference("temp_web_iad_url");
            if(pref != null) {
                pref.setEnabled(SettingsHelper.getInstance().isWebAdEnabled());
            }
        }

        /**
         * Counterpart of attachPreferenceListeners: it clears the change listener on every leaf,
         * recursing through groups. Input filters stay in place, and because the method is static
         * it needs no fragment instance.
         */
        public static void detachPreferenceListeners(Preference preference) {
            if(preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;
                for(int i = 0; i < group.getPreferenceCount(); i++) {
                    Preference pref = group.getPreference(i);
                    if(pref instanceof PreferenceGroup) {
                        detachPreferenceListeners(pref);
                    }
                    else {
                        pref.setOnPreferenceChangeListener(null);
                    }
                }
            }
            else {
                detachPreferenceListeners(preference);
            }
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Only request code 40 triggers a summary refresh; other results are ignored here and
            // the superclass is not called.
            if(requestCode == 40){
                settingsHelper.refreshSummaries(getPreferenceScreen());
            }
        }

        @Override
        public final void onDestroy(){
            // If the application context changed, clear all loaded data.
            if (!settingsHelper.getApplicationContextId().equals(applicationContext) ||
                    settingsHelper.getCmsType() != cmsType || settingsHelper.getBrilanexAdEnv() != adEnv) {
                // The data manager is cleared and then initialized again, and recent scans are
                // dropped, so nothing loaded under the old context, CMS type or ad environment
                // survives; this happens before super.onDestroy.
                DataManager.getInstance().clear();
                DataManager.getInstance().init();
                RecentScansContainer.getInstance().clear();
            }
            super.onDestroy();
        }

        @Override
        public final void onPause()
        {
            super.onPause();

            // Reverses onResume so that changes made while the screen is in the background neither
            // refresh states nor close the activity.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            detachPreferenceListeners(getPreferenceScreen());
        }

        /**
         * Accepts every new value; returning false would stop the preference from being saved. The
         * reaction to changes happens in onSharedPreferenceChanged instead.
         */
        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

        @Override
        public final void onResume()
        {
            super.onResume();

            // Set up a listener whenever a key changes.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // Listeners are attached again on each resume because onPause removes them.
            attachPreferenceListeners(getPreferenceScreen());
        }

        /**
         * Called for each stored key change while the fragment is resumed. The key may not belong
         * to any preference on this screen, in which case only the states are recomputed. If the
         * change moved the scanner view mode away from Normal, the activity is finished; the reset
         * to Normal in onCreate keeps this from happening on an ordinary edit.
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Preference pref = findPreference(key);
            if(pref != null) {
                settingsHelper.refreshPreferenceSummary(pref);
            }

            updatePreferenceStates();
            if(settingsHelper.getScannerViewMode() != SettingsHelper.ScannerViewMode.Normal) {
                getActivity().finish();
            }
        }
    }
}
