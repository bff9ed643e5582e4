package com.brilanex.app_sdk.activities;

import android.preference.Preference;

import com.brilanex.analyzer.camera.CameraContainer;

/**
 * Runs after the checkbox has stored its new value: switches the camera API to match and rebuilds
 * the screen, since many keys and input ranges depend on the API in use.
 */
public final class C2ApiClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public C2ApiClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		CameraContainer.apiType = settingsFragment.settingsHelper.isC2ApiEnabled() ? CameraContainer.ApiType.Camera2 : CameraContainer.ApiType.Camera1;
		SettingsActivity.replaceSettingsFragment((SettingsActivity) settingsFragment.getActivity());
		return true;
	}
}
