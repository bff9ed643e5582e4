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
	public final SettingsActivity.SettingsFragment settingsActivity;

	public ExportSettingsClickListener(SettingsActivity.SettingsFragment settingsActivity)
	{
		this.settingsActivity = settingsActivity;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// An empty commit writes out any pending apply, so the copied file is current.
		settingsActivity.settingsHelper.getSdkPrefs().edit().commit();
		boolean exported = FileTools.copyFile(new File(settingsActivity.settingsHelper.getSharedPrefsDir(), "Brilanex_preferences.xml"),
				settingsActivity.settingsFile);
		Toast.makeText(settingsActivity.getActivity(), exported ? "Settings exported to " + settingsActivity.settingsFile
				: "Error: failed to export settings", Toast.LENGTH_LONG).show();
		return true;
	}
}
