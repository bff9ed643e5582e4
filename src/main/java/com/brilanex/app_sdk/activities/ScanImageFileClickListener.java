package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the image file scan screen.
 */
public final class ScanImageFileClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsActivity;

	public ScanImageFileClickListener(SettingsActivity.SettingsFragment settingsActivity)
	{
		this.settingsActivity = settingsActivity;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		settingsActivity.startActivity(new Intent(settingsActivity.getActivity(), FileScanActivity.class));
		return true;
	}
}
