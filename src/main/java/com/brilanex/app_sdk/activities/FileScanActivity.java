/*
 * Lets the user pick an image file for scanning through two buttons that differ only in the
 * processed flag they give FileScanListener. Both buttons first clear the file name, the image and
 * the marker colors. On create, the last scanned file, if its path is stored and the file still
 * exists, is reloaded through Universal Image Loader with a CenterCropProcessor post-processor and
 * a FileImageLoadingListener. On each resume the request size is reread and per-channel thresholds
 * and ranges from the SDK prefs are sent to JniConnector together with the probe size.
 */
package com.brilanex.app_sdk.activities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;

import java.io.File;
import java.nio.ByteBuffer;

import app.ui.DialogFactory;

public class FileScanActivity extends AppActivity {

    public final SettingsHelper settings = SettingsHelper.getInstance();

    /**
     * Read once at construction and refreshed in every onResume, so a changed request size takes
     * effect when the screen returns.
     */
    public int columnCount = settings.getRequestWidth();

    public int rowCount = settings.getRequestHeight();

    public ByteBuffer rawBuffer = null;

    public ByteBuffer processedBuffer = null;

    public TextView filenameView;
    public ImageView sourceImageView;
    public ViewGroup markerWrapper;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_file_scan);
        findViewById(R.id.scan_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous result before picking a file: empty name, no image, and
                // marker colors taken from an all-zero 33-value array.
                filenameView.setText("");
                sourceImageView.setImageDrawable(null);
                new MarkerInfo(new int[33], MarkerInfo.InputArrayType.Full4CVPs32bytes).applyColors(markerWrapper);
                // Passing false here and true in the processed button's handler is the only
                // difference between the two handlers.
                DialogFactory.getInstance().createFolderDialog(getContext(), null, new FileScanListener(FileScanActivity.this, false)).show();
            }
        });

        findViewById(R.id.scan_processed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filenameView.setText("");
                sourceImageView.setImageDrawable(null);
                new MarkerInfo(new int[33], MarkerInfo.InputArrayType.Full4CVPs32bytes).applyColors(markerWrapper);
                DialogFactory.getInstance().createFolderDialog(getContext(), null, new FileScanListener(FileScanActivity.this, true)).show();
            }
        });

        filenameView          = (TextView) findViewById(R.id.filename);
        sourceImageView       = (ImageView)findViewById(R.id.source_image);
        markerWrapper         = (ViewGroup)findViewById(R.id.marker_wrapper);

        filenameView.setText("");
        sourceImageView.setImageDrawable(null);
        new MarkerInfo(new int[33], MarkerInfo.InputArrayType.Full4CVPs32bytes).applyColors(markerWrapper);
        // The path and its processed flag come from persistent prefs; nothing is loaded when the
        // path is missing, empty or no longer points to an existing file.
        final String lastScannedImage = settings.getPersistentPrefs().getString("last_scanned_image", null);
        if (lastScannedImage != null && lastScannedImage.length() > 0) {
            File file = new File(lastScannedImage);
            if (file.exists()) {
                final boolean processed = settings.getPersistentPrefs().getBoolean("last_scanned_image_processed", false);
                filenameView.setText(file.getName());

                // Set as the post-processor below, so it runs on the decoded bitmap before the
                // listener receives it.
                final CenterCropProcessor processor = new CenterCropProcessor(FileScanActivity.this);

                // No disk or memory cache, so every start decodes the file again; ARGB_8888 keeps
                // full color depth and EXIF orientation is applied.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(false)
                        .cacheInMemory(false)
                        .resetViewBeforeLoading(false)
                        .postProcessor(processor)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .considerExifParams(true)
                        .build();

                // The stored processed flag is passed on so the listener can handle the image the
                // way it was last scanned.
                ImageLoader.getInstance().loadImage(Uri.fromFile(file).toString(), options, new FileImageLoadingListener(FileScanActivity.this, processed));
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        columnCount = settings.getRequestWidth();
        rowCount = settings.getRequestHeight();
        // Probe size defaults to 4 when the pref is unset.
        int probSize = settings.getIntPref("Prob_Size", 4);

        // Filled as index = channel * 4 + kind, with channels red, green, blue and kinds dark
        // threshold, bright threshold, min range, max range; e.g. the green bright threshold lands
        // at 1 * 4 + 1 = 5.
        float[] params = new float[12];
        // Dark thresholds
        SharedPreferences sdkPrefs = settings.getSdkPrefs();
        // Defaults are passed as strings; unset prefs give 0.05 for dark, 1.4 for bright and 0.5
        // for both ranges.
        float darkThresRed = PreferenceUtils.getFloatPreference(sdkPrefs, "Dark_Thresholds_Red", "0.05");
        float darkThresGreen = PreferenceUtils.getFloatPreference(sdkPrefs, "Dark_Thresholds_Green", "0.05");
        float darkThresBlue = PreferenceUtils.getFloatPreference(sdkPrefs, "Dark_Thresholds_Blue", "0.05");
        // Bright thresholds
        sdkPrefs = settings.getSdkPrefs();
        float brightThresRed = PreferenceUtils.getFloatPreference(sdkPrefs, "Bright_Thresholds_Red", "1.4");
        float brightThresGreen = PreferenceUtils.getFloatPreference(sdkPrefs, "Bright_Thresholds_Green", "1.4");
        float brightThresBlue = PreferenceUtils.getFloatPreference(sdkPrefs, "Bright_Thresholds_Blue", "1.4");
        // Min range
        sdkPrefs = settings.getSdkPrefs();
        float minRangeRed = PreferenceUtils.getFloatPreference(sdkPrefs, "Color_Optimization_Min_Range_Red", "0.5");
        float minRangeGreen = PreferenceUtils.getFloatPreference(sdkPrefs, "Color_Optimization_Min_Range_Green", "0.5");
        float minRangeBlue = PreferenceUtils.getFloatPreference(sdkPrefs, "Color_Optimization_Min_Range_Blue", "0.5");
        // Max range
        sdkPrefs = settings.getSdkPrefs();
        float maxRangeRed = PreferenceUtils.getFloatPreference(sdkPrefs, "Color_Optimization_Max_Range_Red", "0.5");
        float maxRangeGreen = PreferenceUtils.getFloatPreference(sdkPrefs, "Color_Optimization_Max_Range_Green", "0.5");
        float maxRangeBlue = PreferenceUtils.getFloatPreference(sdkPrefs, "Color_Optimization_Max_Range_Blue", "0.5");

        params[0] = darkThresRed;
        params[1] = brightThresRed;
        params[2] = minRangeRed;
        params[3] = maxRangeRed;

        params[4] = darkThresGreen;
        params[5] = brightThresGreen;
        params[6] = minRangeGreen;
        params[7] = maxRangeGreen;

        params[8] = darkThresBlue;
        params[9] = brightThresBlue;
        params[10] = minRangeBlue;
        params[11] = maxRangeBlue;

        // Sent on every resume, so preference changes made on other screens take effect when this
        // one comes back to the front.
        JniConnector.getInstance().setParams(params, probSize);
    }
}
