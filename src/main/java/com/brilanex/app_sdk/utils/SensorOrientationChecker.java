/*
 * Tracks the device's screen rotation in degrees from accelerometer readings, through one shared
 * instance built from the app context held by GlobalData. onResume registers an inner listener
 * with the sensor service and onPause unregisters it. While the listener is registered, each event
 * may overwrite the stored angle that getOrientation returns.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brilanex.app_sdk.data.GlobalData;

public class SensorOrientationChecker {
    public final String TAG =  this.getClass().getSimpleName();

    /**
     * Last detected rotation, one of 0, 90, 180 or 270; it stays 0 until a reading falls in one of
     * the four zones.
     */
    int mOrientation = 0;

    private static SensorOrientationChecker mInstance = null;
    private SensorManager mSensorManager;

    private SensorOrientationChecker()
    {
        mSensorManager = (SensorManager)GlobalData.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static SensorOrientationChecker getInstance()
    {

        if (mInstance == null)
        {
            mInstance = new SensorOrientationChecker();
        }
        return mInstance;
    }

    public int getOrientation()
    {
        return mOrientation;
    }


    private SensorEventListener mSensorEventListener = new SensorOrientationChecker.Listener();

    public void onPause() {

        mSensorManager.unregisterListener(mSensorEventListener);

    }

    public void onResume() {

        mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public class Listener implements SensorEventListener {
        private Listener() {}

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float x = event.values[0];
            float y = event.values[1];

            int rotation = 0;

            // Gravity of about 9.8 on one axis, with the other axis within ±5, picks the zone:
            // x=-9.6 and y=1.0 give 90. Flat or tilted readings, or values exactly at ±5, return
            // early and keep the previous angle.
            if (x < 5 && x > -5 && y > 5)
                rotation = 0;
            else if (x < -5 && y < 5 && y > -5)
                rotation = 90;
            else if (x < 5 && x > -5 && y < -5)
                rotation = 180;
            else if (x > 5 && y < 5 && y > -5)
                rotation = 270;
            else
                return;

            mOrientation = rotation;
        }
    };
}
