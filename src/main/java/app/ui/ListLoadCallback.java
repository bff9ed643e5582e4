/*
 * Receives a loaded list. A non-null result, which must be an ArrayList, is appended to the
 * adapter. The throwable is ignored.
 */
package app.ui;

import android.widget.ArrayAdapter;

import app.marker.ResultCallback;

import com.brilanex.app_sdk.activities.AppActivity;

import java.util.ArrayList;

public final class ListLoadCallback implements ResultCallback {
    public final ArrayAdapter mArrayAdapter;

    public final AppActivity activity;

    public ListLoadCallback(ArrayAdapter arrayAdapter, AppActivity appActivity){
        this.mArrayAdapter = arrayAdapter;
        this.activity = appActivity;
    }

    @Override
    public final void onResult(Object result, Throwable throwable){

        if (result!=null) mArrayAdapter.addAll((ArrayList)result);

        // Runs on every outcome, including a null result, so the progress dialog is hidden.
        activity.getProgressDialog().hide();
    }
}
