/*
 * Singleton that reads the linear acceleration sensor, takes the magnitude of each reading and
 * compares it with the motion threshold from settings. start registers with the SensorManager and
 * stop unregisters, and both reset the moving state. getInstance needs the context in GlobalData
 * to be set, since init reads it. Listeners hear every reading through onMotionDetected and each
 * state flip through onMotionChanged.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;

import java.util.HashSet;

/**
 * Detects device motion from the linear acceleration sensor and notifies listeners.
 */
public class MotionDetector implements SensorEventListener {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Callbacks have empty bodies, so a subclass overrides only the ones it needs.
     */
    public static class Listener {
        public void onMotionDetected(SensorEvent event, float jerk, boolean isMoving) {
        }

        public void onMotionChanged(SensorEvent event, float jerk, boolean isMoving) {
        }

    }

    private static MotionDetector mInstance;
    private boolean mIsMoving = false;
    /**
     * Held in a set, so adding the same listener object twice still gives one call per reading.
     */
    private HashSet<Listener> mListeners = new HashSet<>();

    private SensorManager sensorMan;
    private Sensor accelerometer;

    private void init() {
        sensorMan = (SensorManager) GlobalData.getInstance().context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    private MotionDetector() {
    }

    public static MotionDetector getInstance() {
        if (mInstance == null) {
            mInstance = new MotionDetector();
            mInstance.init();
        }
        return mInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isMoving() {
        return mIsMoving;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // For x=3, y=4, z=0 this is 5, which counts as moving only if the threshold is below
            // 5.
            float jerk = (float) Math.sqrt(x * x + y * y + z * z);
            boolean isMoving = jerk > SettingsHelper.getInstance().getMotionDetectionThreshold();
            // Compared before mIsMoving is overwritten; otherwise a change could never be seen.
            boolean isChanged = (isMoving != mIsMoving);
            mIsMoving = isMoving;

            for (Listener listener : mListeners) {
                listener.onMotionDetected(event, jerk, mIsMoving);
                if (isChanged) {
                    listener.onMotionChanged(event, jerk, mIsMoving);
                }
            }
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);

    }

    public void start() {
        // Because of this reset, the first reading above the threshold after start fires
        // onMotionChanged.
        mIsMoving = false;
        sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorMan.unregisterListener(this);
        mIsMoving = false;
    }


}
