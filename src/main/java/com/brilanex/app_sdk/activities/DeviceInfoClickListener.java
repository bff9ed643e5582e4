package com.brilanex.app_sdk.activities;

import android.preference.Preference;

import app.ui.DialogFactory;

/**
 * Shows the device info dialog.
 */
public final class DeviceInfoClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsActivity;

	public DeviceInfoClickListener(SettingsActivity.SettingsFragment settingsActivity)
	{
		this.settingsActivity = settingsActivity;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		DialogFactory.createDeviceInfoDialog(settingsActivity.getActivity()).show();
		return true;
	}
}
