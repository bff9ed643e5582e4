package com.brilanex.app_sdk.activities;

import android.preference.Preference;

import app.ui.DialogFactory;

/**
 * Shows the settings update info dialog.
 */
public final class SettingsUpdateInfoClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsActivity;

	public SettingsUpdateInfoClickListener(SettingsActivity.SettingsFragment settingsActivity)
	{
		this.settingsActivity = settingsActivity;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		DialogFactory.createSettingsUpdateDialog(settingsActivity.getActivity()).show();
		return true;
	}
}
