package com.brilanex.app_sdk.asyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

    @Test
    public void scannerStartAppliesTheDeviceSettingsAccountAndApplicationSettings() throws Exception {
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
        ScannerRun run = ScannerRun.open("no-such-key");
        SettingsHelper settings = SettingsHelper.getInstance();
        assertEquals("4", settings.getSdkPrefs().getString("Prob_Size", null));
        assertEquals(0L, settings.application.getSharedPreferences("SavedPrefsInfo", 0).getLong("TIMESTAMP_DEFAULT_SETTINGS", 0));
        String failed = RuntimeEnvironment.getApplication().getString(R.string.device_tester_settings_download_failed_text);
        assertTrue(run.host.calls.contains("error:" + failed));
    }
}
