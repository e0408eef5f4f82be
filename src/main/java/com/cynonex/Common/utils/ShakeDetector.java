/*
 * Turns accelerometer readings into shake callbacks: start registers this object with the sensor
 * service, onSensorChanged scales each reading to g and fires the listener when the force passes
 * the threshold, and stop unregisters it.
 */
package com.cynonex.Common.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells when the phone is shaken: the accelerometer's force past a threshold (beyond gravity),
 * at most once in a short interval. Listens only between start and stop.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    /** The force, in g, that counts as a shake. */
    private static final float SHAKE_THRESHOLD_G = 2.0f;
    private static final long MIN_INTERVAL_MS = 500;

    private final SensorManager sensorManager;
    private ShakeListener listener = null;
    private long lastShake = 0;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        // With no sensor service or no accelerometer, start does nothing and no shake is ever
        // reported.
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each axis is divided by gravity, so a phone at rest reads about 1 g; e.g. (0, 9.81,
        // 19.62) becomes (0, 1, 2), magnitude about 2.24, which passes 2.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_G && now - lastShake > MIN_INTERVAL_MS) {
            // The time moves only when a shake fires, so steady shaking yields at most one
            // callback per 500 ms.
            lastShake = now;
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
