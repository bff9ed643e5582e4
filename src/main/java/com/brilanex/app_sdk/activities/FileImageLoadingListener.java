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
        int rowBytes = loadedImage.getRowBytes();
        ByteBuffer pixels = ByteBuffer.allocate(rowBytes * height);
        loadedImage.copyPixelsToBuffer(pixels);
        // The analyzer takes RGBA rows bottom-up, as glReadPixels gives camera frames, so the
        // bitmap rows are copied in reverse. Both buffers get the same frame, as on the camera path.
        activity.rawBuffer = ByteBuffer.allocateDirect(rowBytes * height);
        for (int y = height - 1; y >= 0; y--) {
            activity.rawBuffer.put(pixels.array(), y * rowBytes, rowBytes);
        }
        activity.rawBuffer.rewind();
        activity.processedBuffer = ByteBuffer.allocateDirect(rowBytes * height);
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
