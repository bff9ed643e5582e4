/*
 * Contract through which views reach their host screen's root view, activity, progress dialog and
 * callback-based permission requests.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import app.marker.ResultCallback;

public interface ActivityInterface
{
	ViewGroup getRootView();

	Activity getActivity();

	Dialog getProgressDialog();

	void requestPermission(String permission, ResultCallback<Boolean> resultCallback);
}
