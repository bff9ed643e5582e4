package com.brilanex.app_sdk.activities;

import android.preference.Preference;
import android.preference.PreferenceManager;

import com.brilanex.app_sdk.R;

/**
 * Clears the sdk preferences back to the XML defaults and rebuilds the screen, whose onCreate
 * re-initializes SettingsHelper from them.
 */
public final class ResetClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsActivity;

	public ResetClickListener(SettingsActivity.SettingsFragment settingsActivity)
	{
		this.settingsActivity = settingsActivity;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// The fragment stops listening first: a clear reports a null key, which would match the
		// keyless preference screen.
		settingsActivity.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(settingsActivity);
		settingsActivity.settingsHelper.getSdkPrefs().edit().clear().commit();
		// readAgain true, since the defaults were already applied once.
		PreferenceManager.setDefaultValues(settingsActivity.getActivity(), "Brilanex_preferences", 0, R.xml.brilanex_private_preferences, true);
		SettingsActivity.replaceSettingsFragment((SettingsActivity) settingsActivity.getActivity());
		return true;
	}
}
