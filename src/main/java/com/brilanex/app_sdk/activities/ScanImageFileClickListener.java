/*
 * Click handler for a settings entry that opens FileScanActivity from the settings fragment.
 */
package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the image file scan screen.
 */
public final class ScanImageFileClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ScanImageFileClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// A plain startActivity, unlike the colour matrix entry with its request code 40, so
		// nothing comes back and the summaries are not refreshed on return.
		settingsFragment.startActivity(new Intent(settingsFragment.getActivity(), FileScanActivity.class));
		return true;
	}
}
