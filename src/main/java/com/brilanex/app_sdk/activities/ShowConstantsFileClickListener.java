/*
 * Reads the asset through FileTools with the fragment's activity when the preference is clicked,
 * and shows its text in an alert. Any exception from reading or building the dialog is logged
 * under the fragment's tag instead of propagating.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;

import app.ui.DialogFactory;
import app.ui.NullCallbackClickListener;

/**
 * Shows the bundled asset "BrilanexConstants.h" in a dialog when the settings preference is clicked.
 */
public final class ShowConstantsFileClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public ShowConstantsFileClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		try
		{
			String data = FileTools.readFromAssets(settingsFragment.getActivity(), "BrilanexConstants.h");

			DialogFactory.getInstance();
			Activity activity = settingsFragment.getActivity();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			alertDialogBuilder.setTitle("BrilanexConstants.h");
			// When the read returns null, the dialog shows only its title.
			if(data != null) {
				alertDialogBuilder.setMessage(data);
			}
			// Not cancelable, so only the OK button, whose listener does nothing further, closes
			// it.
			alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok, new NullCallbackClickListener());

			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
		catch (Exception e)
		{
			Log.errorWithThrowable(settingsFragment.fragmentTag, "Error opening constant file BrilanexConstants.h", e);
		}
		// Reports the click as handled whether or not the file could be shown.
		return true;
	}
}
