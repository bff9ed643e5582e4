/*
 * Maps Android image and pixel format constants to named values, with UNKNOWN (-1) for any code
 * outside the list.
 */
package com.brilanex.app_sdk.data;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;

public enum CameraImageFormat {
    UNKNOWN(-1),
    @SuppressWarnings("SpellCheckingInspection")
    RGB_565(PixelFormat.RGB_565),
    @SuppressWarnings("SpellCheckingInspection")
    NV16(PixelFormat.YCbCr_422_SP),
    @SuppressWarnings("SpellCheckingInspection")
    YUY2(PixelFormat.YCbCr_422_I),
    @SuppressWarnings("SpellCheckingInspection")
    YV12(ImageFormat.YV12),
    JPEG(ImageFormat.JPEG),
    @SuppressWarnings("SpellCheckingInspection")
    NV21(ImageFormat.NV21),
    YUV_420_888(ImageFormat.YUV_420_888),
    RAW_SENSOR(ImageFormat.RAW_SENSOR),
    RAW10(ImageFormat.RAW10);
    public final int ID;

    CameraImageFormat(int id) {
        ID = id;
    }

    /**
     * Does a linear search over all values in declaration order. A code with no match, such as
     * 12345, returns UNKNOWN rather than null, so callers need no null check.
     */
    public static CameraImageFormat get(int id) {
        CameraImageFormat[] formats = CameraImageFormat.values();
        for (CameraImageFormat format : formats) {
            if (id == format.ID) {
                return format;
            }
        }
        return UNKNOWN;
    }

}
