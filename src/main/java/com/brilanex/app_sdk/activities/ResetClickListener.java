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
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ResetClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// The fragment stops listening first: a clear reports a null key, which would match the
		// keyless preference screen.
		settingsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(settingsFragment);
		settingsFragment.settingsHelper.getSdkPrefs().edit().clear().commit();
		// readAgain true, since the defaults were already applied once.
		PreferenceManager.setDefaultValues(settingsFragment.getActivity(), "Brilanex_preferences", 0, R.xml.brilanex_private_preferences, true);
		SettingsActivity.replaceSettingsFragment((SettingsActivity) settingsFragment.getActivity());
		return true;
	}
}
