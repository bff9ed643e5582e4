// Stand-in for the Play Services Vision class com.google.android.gms.vision.Detector, decoding with
// ZXing (com.google.zxing:core). Only the members BarcodeAnalyzer calls are present.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    /** Detects items in the frame; keys are item ids, values the items found (empty if none). */
    public abstract SparseArray<T> detect(Frame frame);

    /** The stand-in needs no downloaded native library, so it is always ready. */
    public boolean isOperational() {
        return true;
    }

    /** Frees the detector's resources; the stand-in holds none beyond its settings. */
    public void release() {
    }
}
