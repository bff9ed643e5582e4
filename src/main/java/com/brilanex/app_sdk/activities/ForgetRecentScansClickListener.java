/*
 * Click handler for a settings entry that clears the recent scans held by the shared
 * RecentScansContainer.
 */
package com.brilanex.app_sdk.activities;

import android.preference.Preference;

import com.brilanex.app_sdk.data.RecentScansContainer;

/**
 * Empties the recent scans list, which is saved right away.
 */
public final class ForgetRecentScansClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ForgetRecentScansClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		// The list is reached through getInstance, not through the fragment, so everything that
		// reads the container sees it empty.
		RecentScansContainer.getInstance().clear();
		return true;
	}
}
