/*
 * Click handler for a settings entry that builds the settings update dialog on the fragment's host
 * activity and shows it.
 */
package com.brilanex.app_sdk.activities;

import android.preference.Preference;

import app.ui.DialogFactory;

/**
 * Shows the settings update info dialog.
 */
public final class SettingsUpdateInfoClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public SettingsUpdateInfoClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		DialogFactory.createSettingsUpdateDialog(settingsFragment.getActivity()).show();
		// Returning true reports the click as handled.
		return true;
	}
}
