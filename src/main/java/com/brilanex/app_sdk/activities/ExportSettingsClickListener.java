package com.brilanex.app_sdk.activities;

import android.preference.Preference;
import android.widget.Toast;

import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;

/**
 * Copies the sdk preferences file ("Brilanex_preferences.xml") to the fragment's settingsFile.
 */
public final class ExportSettingsClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ExportSettingsClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// An empty commit writes out any pending apply, so the copied file is current.
		settingsFragment.settingsHelper.getSdkPrefs().edit().commit();
		boolean exported = FileTools.copyFile(new File(settingsFragment.settingsHelper.getSharedPrefsDir(), "Brilanex_preferences.xml"),
				settingsFragment.settingsFile);
		Toast.makeText(settingsFragment.getActivity(), exported ? "Settings exported to " + settingsFragment.settingsFile
				: "Error: failed to export settings", Toast.LENGTH_LONG).show();
		return true;
	}
}
