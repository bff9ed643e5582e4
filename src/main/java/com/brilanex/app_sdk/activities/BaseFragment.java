/*
 * Fragment base that forwards finishing, window, UI-thread and feedback calls to its host activity
 * and tracks its own destroyed flag. Calls routed through getNonNullActivity throw
 * NullPointerException when no activity is attached, whereas getContext, isDead and isFinishing
 * tolerate a missing activity.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.brilanex.app_sdk.utils.MiscFunc;

import java.util.Objects;

public class BaseFragment extends Fragment {

    /**
     * Uses the runtime class, so each subclass gets its own simple name rather than BaseFragment.
     */
    public final String TAG = getClass().getSimpleName();

    ViewGroup mRootView;
    private boolean mIsDestroyed = false;
    private boolean mIsForeground = false;

    public void beepAndVibrate() {
        MiscFunc.beepAndVibrate(getContext());
    }

    /**
     * The generic return lets callers assign the view without casting; only views under mRootView
     * are searched.
     */
    public <T extends View> T findViewById(int id) {
        return getRootView().findViewById(id);
    }

    public void finish() { getNonNullActivity().finish(); }

    /**
     * Throws ClassCastException if the host activity is not an AppActivity.
     */
    public AppActivity getAppActivity() { return (AppActivity)getNonNullActivity(); }

    @Override
    public Context getContext() {
        // May return null while detached, unlike getNonNullActivity.
        return getActivity();
    }

    public Activity getNonNullActivity() {
        return Objects.requireNonNull(super.getActivity());
    }

    public ViewGroup getRootView() {
        return mRootView;
    }

    public Window getWindow() {
        return getNonNullActivity().getWindow();
    }

    public void hideKeyboard() { }

    public boolean isDead() {
        Activity activity = getActivity();
        // A detached, finishing or destroyed host all count as dead.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public boolean isFinishing() {
        return super.getActivity() == null || super.getActivity().isFinishing();
    }

    public boolean isDestroyed() {
        // Reflects the fragment's own lifecycle, not the activity's isDestroyed that isDead
        // checks.
        return mIsDestroyed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Cleared on every view creation so a re-created fragment no longer reports destroyed.
        mIsDestroyed = false;
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }

    public final void runOnUiThread(Runnable runnable) {
        getNonNullActivity().runOnUiThread(runnable);
    }
}
