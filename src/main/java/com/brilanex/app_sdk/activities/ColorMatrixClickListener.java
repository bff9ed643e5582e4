package com.brilanex.app_sdk.activities;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the colour matrix screen. Request code 40 makes the fragment's onActivityResult refresh the
 * summaries, so the current matrix name is shown on return.
 */
public final class ColorMatrixClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ColorMatrixClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		settingsFragment.startActivityForResult(new Intent(settingsFragment.getActivity(), ColorMatrixSettingsActivity.class), 40);
		return true;
	}
}
