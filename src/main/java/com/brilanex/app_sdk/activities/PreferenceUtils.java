/*
 * Reads a float preference that is stored as a string.
 */
package com.brilanex.app_sdk.activities;

import android.content.SharedPreferences;

public final class PreferenceUtils {
    public static float getFloatPreference(SharedPreferences sharedPreferences, String keyString, String defaultString) {
        String valueString = sharedPreferences.getString(keyString, defaultString);
        // For example "0.5" yields 0.5f; non-numeric text throws NumberFormatException.
        return Float.valueOf(valueString);
    }
}
