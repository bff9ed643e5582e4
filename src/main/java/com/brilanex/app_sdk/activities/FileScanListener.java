/*
 * Handles picks in a folder browser. A click records the file as the last scanned image, shows its
 * name, and loads it asynchronously through the image loader, center-cropped by
 * CenterCropProcessor, with FileImageLoadingListener receiving the result. An unreadable directory
 * only shows an error in the filename view.
 */
package com.brilanex.app_sdk.activities;

import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import app.ui.FolderView;

public final class FileScanListener implements FolderView.FolderItemListener {

    public final FileScanActivity activity;
    public final boolean autoSave;

    @Override
    public void onDirectoryUnreadable(File file) {
        activity.filenameView.setText("Error: failed to read file");
    }

    @Override
    public void onFileClick(File file) {
        activity.settings.setLastScannedImage(autoSave, file.getAbsolutePath());
        activity.filenameView.setText(file.getName());

        CenterCropProcessor cropProcessor = new CenterCropProcessor(activity);
        // Caching is off, so each click decodes the file afresh; EXIF orientation is applied
        // during decoding, before the crop, and pixels are ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .resetViewBeforeLoading(false)
                .postProcessor(cropProcessor)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().loadImage(Uri.fromFile(file).toString(), options,
                new FileImageLoadingListener(activity, autoSave));
    }

    public FileScanListener(FileScanActivity activity, boolean autoSave) {
        this.activity = activity;
        this.autoSave = autoSave;
    }
}
