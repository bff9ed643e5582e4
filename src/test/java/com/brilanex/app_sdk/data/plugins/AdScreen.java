/*
 * Builds its own layout, a full-screen FIT_XY image in a RelativeLayout, then asks DataManager for
 * the AppPlugMarker named by its two intent extras. When the marker arrives, it records it as a
 * recent scan and starts an InteractiveAdPlugin on this screen with the ID of the marker's first
 * action set. The AdContainer methods give the plugin the root, the image and the progress dialog.
 */
package com.brilanex.app_sdk.data.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilanex.app_sdk.activities.AdContainer;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.RecentScansContainer;

import app.marker.ResultCallback;

/**
 * The plugin's caller, as a host screen writes it: it gets the interactive ad's AppPlugMarker from the
 * app data through DataManager, records the scan and hands itself to the plugin as the AdContainer.
 */
public class AdScreen extends Activity implements AdContainer {
    /**
     * Intent extra keys for the marker ID and the AppPlugMarker ID that are passed to
     * getAppPlugMarker.
     */
    public static final String MARKER_ID = "MarkerID", APP_PLUG_MARKER_ID = "AppPlugMarkerID";

    private RelativeLayout root;
    private ImageView image;
    private Dialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new RelativeLayout(this);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(image, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        progress = new ProgressDialog(this);
        DataManager.getInstance().getAppPlugMarker(getIntent().getStringExtra(MARKER_ID), getIntent().getStringExtra(APP_PLUG_MARKER_ID), (marker, error) -> {
            RecentScansContainer.getInstance().add(new RecentScansContainer.RecentScansAppPlugMarker(marker));
            new InteractiveAdPlugin(marker).handleInteractiveAd(this, marker.getActionSetByOrder(0).ActionSetID);
        });
    }

    @Override public ViewGroup getRootView() { return root; }
    @Override public Activity getActivity() { return this; }
    @Override public Dialog getProgressDialog() { return progress; }
    @Override public ImageView getImageView() { return image; }
    /**
     * The ad counts as empty until the plugin has put a drawable into the image.
     */
    @Override public boolean isEmpty() { return image.getDrawable() == null; }

    @Override
    public void requestPermission(String permission, ResultCallback<Boolean> resultCallback) {
        // Answers at once from the current grant state, without showing a permission prompt.
        resultCallback.onResult(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED, null);
    }
}
