/*
 * Center-crops a loaded image to the activity's columnCount by rowCount size, as an image-loader
 * post-processor. An image smaller than that in either dimension is rejected with null, an exact
 * match passes through unchanged, and a larger one is cut from the middle and the original is
 * recycled.
 */
package com.brilanex.app_sdk.activities;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public final class CenterCropProcessor implements BitmapProcessor {

    public final FileScanActivity activity;

    @Override
    public Bitmap process(Bitmap bitmap) {
        int width = activity.columnCount;
        int height = activity.rowCount;

        if (bitmap.getWidth() < width || bitmap.getHeight() < height)
            return null;

        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            // Example: cropping 1000 by 800 down to 640 by 480 gives left 180 and top 160.
            int left = (bitmap.getWidth() - width) / 2;
            int top = (bitmap.getHeight() - height) / 2;
            Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
            bitmap.recycle();
            bitmap = cropped;
        }

        return bitmap;
    }

    public CenterCropProcessor(FileScanActivity activity) {
        this.activity = activity;
    }
}
