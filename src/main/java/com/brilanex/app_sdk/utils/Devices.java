/*
 * Builds device names for display, with spaces turned into underscores, and caches each in a
 * static field. getName and the private getDeviceName share mDeviceName: getDeviceName stores the
 * spaced name, then getName replaces it with the underscored form, so later calls return that
 * cached value.
 */
package com.brilanex.app_sdk.utils;

import android.os.Build;
import android.text.TextUtils;

import com.jaredrummler.android.device.DeviceName;

/**
 * Devices utilities
 */
public class Devices {

    private static String mDeviceName;
    private static String mDeviceSimpleName;

    private Devices() {
    }

    /**
     * Upper-cases the first letter at the start and after any whitespace, and leaves other
     * characters as they are. So "samsung galaxy" gives "Samsung Galaxy", and "3d" gives "3D"
     * because a digit does not end the wait for a letter.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    private static String getDeviceName() {
        if (mDeviceName != null) {
            return mDeviceName;
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This prefix test is case-sensitive, so model "Pixel" from manufacturer "Google" takes
        // the last branch.
        if (model.startsWith(manufacturer)) {
            mDeviceName = capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            // make sure "HTC" is fully capitalized.
            mDeviceName = "HTC " + model;
        } else {
            mDeviceName = capitalize(manufacturer) + " " + model;
        }
        return mDeviceName;
    }

    /** Returns the consumer friendly device name */
    public static String getName() {
        if (mDeviceName == null) {
            mDeviceName = getDeviceName().trim().replace(" ", "_");
        }
        return mDeviceName;
    }

    /** Returns the consumer friendly device name */
    public static String getSimpleName() {
        if (mDeviceSimpleName == null) {
            mDeviceSimpleName = DeviceName.getDeviceName();
            // Unlike getDeviceName, this prefix check ignores case.
            if (!mDeviceSimpleName.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase()))
                mDeviceSimpleName = capitalize(Build.MANUFACTURER) + " " + mDeviceSimpleName;
            mDeviceSimpleName = mDeviceSimpleName.trim().replace(" ", "_");
        }
        return mDeviceSimpleName;
    }
}
