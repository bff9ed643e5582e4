/*
 * Click handler for a settings entry that builds the device info dialog on the fragment's host
 * activity and shows it.
 */
package com.brilanex.app_sdk.activities;

import android.preference.Preference;

import app.ui.DialogFactory;

/**
 * Shows the device info dialog.
 */
public final class DeviceInfoClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public DeviceInfoClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		DialogFactory.createDeviceInfoDialog(settingsFragment.getActivity()).show();
		// Returning true marks the click as handled.
		return true;
	}
}
