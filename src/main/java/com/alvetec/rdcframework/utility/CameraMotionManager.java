/*
 * Watches the accelerometer and reports whether the device has been held flat for more than one
 * second. startTrackingMotion registers this object as a listener; each accelerometer event in
 * onSensorChanged either extends or resets a run of flat readings. isDeviceStable reads that run
 * from another thread, so the counter, start time and elapsed time are only touched inside
 * synchronized blocks. stopTrackingMotion unregisters the listener.
 */
package com.alvetec.rdcframework.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A sensor listener which detects device motion and calculates the duration the device has been stable.
 */
public class CameraMotionManager implements SensorEventListener
{
    private final SensorManager sensorManager;
    private final Sensor sensorAccelerometer;

    /**
     * Set only when registration actually happened, so it stays false on devices without an
     * accelerometer.
     */
    private boolean trackingMotion = false;

    /**
     * Number of consecutive flat readings; zero means no run is in progress, and the next flat
     * reading starts a new one.
     */
    private int stableCount = 0;
    /**
     * Sensor timestamp in nanoseconds of the first reading in the current flat run.
     */
    private long stableStartTime;
    private long elapsedTime;
    /**
     * Low-pass filtered x, y, z acceleration, starting from zero and updated on every event.
     */
    private final float[] gravityReading = new float[3];

    public CameraMotionManager(Context context)
    {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void clearStableCount()
    {
        synchronized (this)
        {
            stableCount = 0;
        }
    }

    private void incrementStableCount(SensorEvent event)
    {
        synchronized (this)
        {
            // The first flat reading after a reset fixes the start of the run, so elapsedTime
            // measures from there.
            if (stableCount == 0)
            {
                stableStartTime = event.timestamp;
            }
            elapsedTime = event.timestamp - stableStartTime;
            stableCount += 1;
        }
    }

    public boolean isDeviceMotionAvailable()
    {
        return sensorAccelerometer != null;
    }

    public boolean isDeviceStable()
    {
        synchronized (this)
        {
            // Without a run in progress, a stale elapsedTime from an earlier run must not count.
            if (stableCount == 0)
            {
                return false;
            }

            // event timestamps are in ns: ns -> ms
            return ((elapsedTime / 1000000) > 1000L);
        }
    }

    public boolean isTrackingMotion()
    {
        return trackingMotion;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Unused
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // smoothed values
            final float alpha = 0.8F;
            // Each axis keeps 80% of its previous filtered value and takes 20% of the new sample.
            gravityReading[0] = alpha * gravityReading[0] + (1.0F - alpha) * event.values[0];
            gravityReading[1] = alpha * gravityReading[1] + (1.0F - alpha) * event.values[1];
            gravityReading[2] = alpha * gravityReading[2] + (1.0F - alpha) * event.values[2];

            // z-axis close to gravity: device is held flat
            if (event.values[2] > 8.83F)
            {
                incrementStableCount(event);
            }
            else
            {
                clearStableCount();
            }
        }
    }

    public void startTrackingMotion()
    {
        if (sensorAccelerometer != null)
        {
            sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
            trackingMotion = true;
        }
    }

    public void stopTrackingMotion()
    {
        trackingMotion = false;
        sensorManager.unregisterListener(this);
    }
}
