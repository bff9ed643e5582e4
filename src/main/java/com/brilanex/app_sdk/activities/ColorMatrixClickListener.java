package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the colour matrix screen. Request code 40 makes the fragment's onActivityResult refresh the
 * summaries, so the current matrix name is shown on return.
 */
public final class ColorMatrixClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsActivity;

	public ColorMatrixClickListener(SettingsActivity.SettingsFragment settingsActivity)
	{
		this.settingsActivity = settingsActivity;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		settingsActivity.startActivityForResult(new Intent(settingsActivity.getActivity(), ColorMatrixSettingsActivity.class), 40);
		return true;
	}
}
