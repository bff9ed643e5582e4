package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** The scanner's settings button, as a user taps it; the screen it starts. */
    public static ActivityController<SettingsActivity> openSettings(ScannerRun run) throws Exception {
        run.view(R.id.settings_btn).performClick();
        Intent intent = shadowOf(run.controller.get()).getNextStartedActivityForResult().intent;
        run.controller.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ScannerRun.settle();
        return settings;
    }

    public static SettingsActivity.SettingsFragment fragment(ActivityController<SettingsActivity> settings) {
        return (SettingsActivity.SettingsFragment) settings.get().getFragmentManager()
                .findFragmentByTag(SettingsActivity.SettingsFragment.class.getName());
    }

    public static void click(SettingsActivity.SettingsFragment fragment, String key) throws Exception {
        Preference pref = fragment.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        ScannerRun.settle();
    }

    /** The phone's camera2 side, which CameraStandIn.prepareDevice leaves out: one back camera. */
    private static void addCamera2Device() {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    /** What Preference.callChangeListener asks before a new value is stored. */
    public static boolean accepts(Preference pref, Object value) {
        return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    private static String dialogText() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog.getTitle() + ":" + dialog.getMessage();
    }

    @Test
    public void settingsScreenShowsEditsAndMaintainsTheSettings() throws Exception {
        addCamera2Device();
        ScannerRun run = ScannerRun.open();
        SettingsHelper helper = SettingsHelper.getInstance();
        RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(new AppPlugMarker()));
        ActivityController<SettingsActivity> settings = openSettings(run);
        SettingsActivity.SettingsFragment fragment = fragment(settings);

        // Current values and summaries
        assertEquals("5", fragment.findPreference("CMS_version_check_interval").getSummary());
        assertEquals("Current matrix: All device generic CM", fragment.findPreference("ColorMatrix").getSummary());

        // An edited value is saved, summarized and mirrored into the persistent prefs
        EditTextPreference userId = (EditTextPreference) fragment.findPreference("AppUserID");
        assertTrue(accepts(userId, "user-7"));
        userId.setText("user-7");
        assertEquals("user-7", userId.getSummary());
        assertEquals("user-7", helper.getPersistentPrefs().getString("AppUserID", null));

        // Dialogs
        click(fragment, "device_info");
        assertTrue(dialogText().startsWith("Device Info:Android Version"));
        assertTrue(dialogText().contains("INFO_SUPPORTED_HARDWARE_LEVEL_FULL"));
        click(fragment, "settings_update_info");
        assertTrue(dialogText().contains("Last CMS database check"));
        click(fragment, "engine_constants");
        assertTrue(dialogText().startsWith("BrilanexConstants.h:"));
        assertTrue(dialogText().contains("#define"));

        click(fragment, "forget_recent_scans");
        assertTrue(RecentScansContainer.getInstance().isEmpty());

        // Export, change, import: the exported value comes back
        click(fragment, "export_settings");
        assertTrue(new String(Files.readAllBytes(fragment.settingsFile.toPath())).contains("user-7"));
        helper.getSdkPrefs().edit().putString("AppUserID", "other").putBoolean("Display_FPS", true).commit();
        click(fragment, "import_settings");
        assertEquals("user-7", helper.getSdkPrefs().getString("AppUserID", null));
        assertNotSame(fragment, fragment = fragment(settings));
        assertEquals("user-7", fragment.findPreference("AppUserID").getSummary());

        // Reset brings back the XML defaults
        click(fragment, "reset");
        assertFalse(helper.getSdkPrefs().contains("AppUserID"));
        assertFalse(helper.getSdkPrefs().getBoolean("Display_FPS", true));
        fragment = fragment(settings);
        assertFalse(((CheckBoxPreference) fragment.findPreference("Display_FPS")).isChecked());

        // The camera API switch
        CheckBoxPreference c2 = (CheckBoxPreference) fragment.findPreference("c2_api_enabled");
        c2.setChecked(true);
        click(fragment, "c2_api_enabled");
        assertEquals(CameraContainer.ApiType.Camera2, CameraContainer.apiType);
        fragment = fragment(settings);
        assertTrue(fragment.findPreference("camera2_controls_screen").isEnabled());
        assertFalse(fragment.findPreference("camera_controls_screen").isEnabled());

        // Another app context: the CMS data goes when the screen is left; view_mode closes it
        assertFalse(DataManager.getInstance().isEmpty());
        ListPreference context = (ListPreference) fragment.findPreference("Application_Context");
        assertTrue(accepts(context, "1"));
        context.setValue("1");
        assertEquals("1", helper.getApplicationContextId());
        ListPreference viewMode = (ListPreference) fragment.findPreference("view_mode");
        assertTrue(accepts(viewMode, "DeviceTester"));
        viewMode.setValue("DeviceTester");
        assertTrue(settings.get().isFinishing());
        assertEquals(SettingsHelper.ScannerViewMode.DeviceTester, helper.getScannerViewMode());
        assertTrue(run.host.calls.contains("mode:Normal->DeviceTester"));
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        settings.pause().stop().destroy();
        ScannerRun.settle();
        assertTrue(DataManager.getInstance().isEmpty());
    }

    @Test
    public void testModeMarkerIsPickedFromTheAppDataAndReadByTheScanner() throws Exception {
        ScannerRun run = ScannerRun.open();
        SettingsHelper helper = SettingsHelper.getInstance();
        ActivityController<SettingsActivity> settings = openSettings(run);
        SettingsActivity.SettingsFragment fragment = fragment(settings);
        click(fragment, "test_mode_marker");
        AlertDialog list = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null).findFirst().get();
        assertFalse(((AppActivity) settings.get()).getProgressDialog().isShowing());
        assertEquals("Demo interactive ad,6543214561234561", list.getListView().getAdapter().getItem(0).toString());
        shadowOf(list).clickOnItem(0);
        assertEquals("Demo interactive ad,6543214561234561", helper.getSdkPrefs().getString("test_mode_marker", null));
        assertEquals("Demo interactive ad,6543214561234561", fragment.findPreference("test_mode_marker").getSummary());

        ((CheckBoxPreference) fragment.findPreference("Test_Mode_On_Off")).setChecked(true);
        settings.pause().stop().destroy();
        run.controller.resume();
        run.play("marker.png", 4);
        assertTrue(helper.getSdkPrefs().getBoolean("Test_Mode_On_Off", false));
    }
}
