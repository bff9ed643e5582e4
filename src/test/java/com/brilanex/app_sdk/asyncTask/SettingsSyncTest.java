/*
 * Checks which settings files the scanner applies when it starts. ScannerRun.open runs with
 * different app keys, after a seeded earlier sync, or with no network. The test then reads the
 * values left in the SDK preferences, the persistent preferences and the SavedPrefsInfo file.
 * Prob_Size tells the cases apart: "6", "7" or "4" depending on which file was applied.
 */
package com.brilanex.app_sdk.asyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

    @Test
    public void scannerStartAppliesTheDeviceSettingsAccountAndApplicationSettings() throws Exception {
        // A single start applies the device settings to the SDK preferences. It records the
        // default file's timestamp and fills in the account values and the application settings.
        ScannerRun.open();
        SettingsHelper settings = SettingsHelper.getInstance();
        SharedPreferences saved = settings.application.getSharedPreferences("SavedPrefsInfo", 0);
        assertEquals("6", settings.getSdkPrefs().getString("Prob_Size", null));
        assertEquals("0.05", settings.getSdkPrefs().getString("Dark_Thresholds_Red", null));
        assertEquals(1717000000000L, saved.getLong("TIMESTAMP_DEFAULT_SETTINGS", 0));
        assertEquals("7c1d2e3f-4a5b-4c6d-8e9f-0a1b2c3d4e5f", settings.getPersistentPrefs().getString("organization_uuid", null));
        assertEquals(Collections.singleton("33111111111"), settings.getPersistentPrefs().getStringSet("ignore_markers", null));
        assertEquals("1.0.0", settings.settings.MinAndroidValidVersion);
    }

    @Test
    public void unknownAppKeyAppliesNoSettingsFileAndTellsTheHost() throws Exception {
        // An unknown key gets no settings file. Prob_Size keeps "4", no default-file timestamp is
        // saved, and the host receives the download-failed text as an error.
        ScannerRun run = ScannerRun.open("no-such-key");
        SettingsHelper settings = SettingsHelper.getInstance();
        assertEquals("4", settings.getSdkPrefs().getString("Prob_Size", null));
        assertEquals(0L, settings.application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP_DEFAULT_SETTINGS", 0));
        String failed = RuntimeEnvironment.getApplication().getString(R.string.device_tester_settings_download_failed_text);
        assertTrue(run.host.calls.contains("error:" + failed));
    }

    @Test
    public void aNewerDefaultFileIsMergedWithTheDeviceFileOfAnEarlierSync() throws Exception {
        // An earlier sync applied (and then deleted) the device file, with an older default file.
        String version = RuntimeEnvironment.getApplication().getString(R.string.brilanex_lib_version_name).replace(".", "");
        // The saved default-file timestamp is older than the one the first test expects from the
        // server, so the newer default file is still applied.
        RuntimeEnvironment.getApplication().getSharedPreferences("SavedPrefsInfo", 0).edit().putLong("VERSION_CODE", Long.parseLong(version))
                .putString("DEVICE_NAME", "Robolectric").putLong("TIMESTAMP", 1717000000000L).putLong("TIMESTAMP_DEFAULT_SETTINGS", 1716000000000L).commit();
        ScannerRun.open();
        assertEquals("6", SettingsHelper.getInstance().getSdkPrefs().getString("Prob_Size", null));
    }

    @Test
    public void withoutNetworkThePackagedSettingsApply() throws Exception {
        // With no active network, the start falls back to the settings packaged with the app,
        // whose TIMESTAMP is recorded.
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScannerRun.open();
        assertEquals(1700000000000L, SettingsHelper.getInstance().application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP", 0));
    }

    @Test
    public void aDeviceFileListedWithoutADefaultFileApplies() throws Exception {
        // For this key only a device file is listed, and its Prob_Size of "7" is applied.
        ScannerRun.open("device-only-key");
        assertEquals("7", SettingsHelper.getInstance().getSdkPrefs().getString("Prob_Size", null));
    }
}
