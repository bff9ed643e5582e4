package com.brilanex.app_sdk.activities;

import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;

/**
 * Reads the fragment's settingsFile as a preferences file, writes its values into the sdk
 * preferences and rebuilds the screen. Keys missing from the file keep their current values.
 */
public final class ImportSettingsClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ImportSettingsClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@SuppressWarnings("deprecation")
	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// Like SettingsUpdaterAsyncTask, the file is placed in the shared_prefs directory and read
		// by name. MODE_MULTI_PROCESS makes Android reread it when that name was opened before.
		if (FileTools.copyFile(settingsFragment.settingsFile, new File(settingsFragment.settingsHelper.getSharedPrefsDir(), "Brilanex_preferences_imported.xml"))) {
			// The fragment stops listening first, as on reset, so its old values are not mirrored
			// back over the imported ones.
			settingsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(settingsFragment);
			settingsFragment.settingsHelper.writePrefsMap("Brilanex_preferences", settingsFragment.getActivity()
					.getSharedPreferences("Brilanex_preferences_imported", Context.MODE_MULTI_PROCESS).getAll());
			SettingsActivity.replaceSettingsFragment((SettingsActivity) settingsFragment.getActivity());
		}
		else {
			Toast.makeText(settingsFragment.getActivity(), "Error: failed to read " + settingsFragment.settingsFile, Toast.LENGTH_LONG).show();
		}
		return true;
	}
}
