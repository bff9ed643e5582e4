package com.brilanex.app_sdk.activities;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ArrayAdapter;

import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.cms_objects.Marker;

import app.marker.ResultCallback;
import app.ui.ItemSelectListener;
import app.ui.ListLoadCallback;

/**
 * Lists the markers of the current application context and stores the picked one as the test mode
 * marker. The stored value is "name,value" (Marker.toString); the summary follows through the
 * fragment's shared-preference listener.
 */
public final class TestModeMarkerClickListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settingsFragment;

	public TestModeMarkerClickListener(SettingsActivity.SettingsFragment settingsFragment)
	{
		this.settingsFragment = settingsFragment;
	}

	@Override public final boolean onPreferenceClick(Preference preference)
	{
		AppActivity activity = (AppActivity) settingsFragment.getActivity();
		ArrayAdapter<Marker> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item);
		new AlertDialog.Builder(activity).setTitle(preference.getTitle()).setAdapter(adapter, new ItemSelectListener(adapter, new ResultCallback() {
			@Override
			public void onResult(Object result, Throwable error) {
				settingsFragment.settingsHelper.setTestModeMarker((String) result);
			}
		})).show();
		// The progress dialog is shown over the list before loading, because ListLoadCallback
		// hides it and may run synchronously (an empty app id).
		activity.getProgressDialog().show();
		DataManager.getInstance().getMarkersList(new ListLoadCallback(adapter, activity));
		return true;
	}
}
