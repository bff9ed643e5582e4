// Stand-in for the Play Services Vision class com.google.android.gms.vision.Frame, decoding with
// ZXing (com.google.zxing:core). Only the members BarcodeAnalyzer calls are present: a frame built
// from a Bitmap, which the detector reads back through getBitmap().
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private Bitmap mBitmap;

    private Frame() {
    }

    /** The bitmap given to the builder, or null. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap image) {
            mFrame.mBitmap = image;
            return this;
        }

        public Frame build() {
            if (mFrame.mBitmap == null) {
                throw new IllegalStateException("Missing image data.  Call setBitmap to specify the image");
            }
            return mFrame;
        }
    }
}
