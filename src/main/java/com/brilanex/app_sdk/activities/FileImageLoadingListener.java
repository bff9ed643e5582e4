package com.brilanex.app_sdk.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.ByteBuffer;

/**
 * Shows a loaded image file, copies its pixels into the activity's buffers, analyzes them and
 * colours the marker cells from the result. The flag selects analyzeProcessed for an image that
 * is already processed.
 */
public final class FileImageLoadingListener extends SimpleImageLoadingListener {

    public final FileScanActivity activity;
    public final boolean processed;

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The crop processor returns null for an image smaller than the requested frame.
        if (loadedImage == null) {
            onLoadingFailed(imageUri, view, null);
            return;
        }
        activity.sourceImageView.setImageBitmap(loadedImage);
        int width = loadedImage.getWidth();
        int height = loadedImage.getHeight();
        int[] pixels = new int[width * height];
        loadedImage.getPixels(pixels, 0, width, 0, 0, width, height);
        // The analyzer takes RGBA rows bottom-up, as glReadPixels gives camera frames, so the
        // bitmap's ARGB rows are written in reverse as RGBA bytes, the same on every platform.
        // Both buffers get the same frame, as on the camera path.
        activity.rawBuffer = ByteBuffer.allocateDirect(width * height * 4);
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int argb = pixels[y * width + x];
                activity.rawBuffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        activity.rawBuffer.rewind();
        activity.processedBuffer = ByteBuffer.allocateDirect(width * height * 4);
        activity.processedBuffer.put(activity.rawBuffer);
        activity.processedBuffer.rewind();
        activity.rawBuffer.rewind();

        int[] samples = new int[33];
        JniConnector jni = JniConnector.getInstance();
        if (jni.checkAvailable()) {
            if (processed) {
                jni.analyzeProcessed(activity.rawBuffer, activity.processedBuffer, samples, width, height);
            } else {
                jni.analyze(activity.rawBuffer, activity.processedBuffer, samples, width, height);
            }
        }
        // A file has no device orientation, so the cells are not rotated as in MarkerInfo.create.
        new MarkerInfo(samples, MarkerInfo.InputArrayType.Full4CVPs32bytes).applyColors(activity.markerWrapper);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Toast.makeText(activity, "Error: failed to load image", Toast.LENGTH_LONG).show();
    }

    public FileImageLoadingListener(FileScanActivity activity, boolean processed) {
        this.activity = activity;
        this.processed = processed;
    }
}
