package com.brilanex.sdk;

import com.brilanex.app_sdk.data.SettingsHelper;

/**
 * Interface definition for a callback to be invoked when the scanner mode changes.
 */

public interface BrilanexModeCallback {

    void onModeChange(SettingsHelper.ScannerViewMode previousMode, SettingsHelper.ScannerViewMode newMode);
}
