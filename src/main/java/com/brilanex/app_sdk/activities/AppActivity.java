/*
 * Gives the SDK's activities their shared helpers: a lazily built progress dialog, a callback
 * wrapper around runtime permission requests, and small view and keyboard utilities. A permission
 * request either answers at once, when all permissions are already granted, or stores its callback
 * until onRequestPermissionsResult brings the system's answer. Only one callback is stored at a
 * time.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.marker.ResultCallback;

/**
 * Base of the SDK's screens: the helpers ActivityInterface and the views ask of their activity.
 */
public class AppActivity extends Activity implements ActivityInterface {

    /**
     * An instance field, so each subclass logs under its own simple name.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Lets onRequestPermissionsResult ignore results of requests made with other codes.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0x4242;

    private Dialog mProgressDialog;
    private ResultCallback<Boolean> mPermissionsCallback;

    @Override
    public AppActivity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public ViewGroup getRootView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public Dialog getProgressDialog() {
        // Built on first use and then reused, so every caller shows and hides the same
        // non-cancellable dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        return mProgressDialog;
    }

    @Override
    public void requestPermission(String permission, ResultCallback<Boolean> resultCallback) {
        requestPermissions(new String[]{permission}, resultCallback);
    }

    /**
     * Delivers one Boolean: true when every permission is granted, at once or after the request.
     */
    public void requestPermissions(String[] permissions, ResultCallback<Boolean> resultCallback) {
        for (String permission : permissions) {
            // One missing permission is enough to ask for the whole array again. A call made
            // before the answer replaces the stored callback. An empty array reports true at once.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionsCallback = resultCallback;
                requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                return;
            }
        }
        resultCallback.onResult(true, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE || mPermissionsCallback == null)
            return;
        // An empty result array, as from an interrupted request, counts as denied: results
        // {GRANTED, DENIED} give false, and {} gives false too.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        // The field is cleared before the callback runs, so the callback may start a new request.
        ResultCallback<Boolean> callback = mPermissionsCallback;
        mPermissionsCallback = null;
        callback.onResult(granted, null);
    }

    public boolean isDead() {
        return isFinishing() || isDestroyed();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setClickableAndFocusable(View view, boolean enabled) {
        view.setClickable(enabled);
        view.setFocusable(enabled);
    }
}
