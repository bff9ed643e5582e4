/*
 * Alerts the user with a beep and a 75 ms vibration, each enabled by an SDK preference that
 * defaults to true, at most once per second. isNextBeepOff silences only the next call.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.sdk.Brilanex;

import java.util.Calendar;

public class MiscFunc {
    public static Boolean isNextBeepOff = false;
    private static long mLastBeep = 0;
    private static String TAG = MiscFunc.class.getSimpleName();

    public static void beepAndVibrate(Context context) {
        Calendar cal = Calendar.getInstance();
        long currentBeep = cal.getTimeInMillis();
        // mLastBeep moves only when an alert fires. After an alert at 0 ms, calls at 800 and 1200
        // ms give silence and then an alert.
        if (!isNextBeepOff && (currentBeep - mLastBeep) > 1000) {
            mLastBeep = currentBeep;

            // Play beep
            if (SettingsHelper.getInstance().getSdkPrefs().getBoolean("Bip", true)) {
                MediaPlayer mp = MediaPlayer.create(context, Brilanex.getInstance().getBeepResId());
                // The player is held only in this local, so it frees itself once playback ends.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.start();
            }
            if (SettingsHelper.getInstance().getSdkPrefs().getBoolean("Vibrate", true)) {
                // Vibrate
                try {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                            .vibrate(75);
                } catch (Exception e) {
                    Log.warnWithException(TAG, "Failed to vibrate, please add vibration permission in manifest", e);
                }
            }
        }
        // Cleared on every call, even a throttled one, so a skip is used up by the next call.
        isNextBeepOff = false;
    }
}
