/*
 * Turns motion sensor readings into azimuth, pitch and roll in degrees and passes them to a
 * VRDeviceListener. In landscape, start uses the gravity sensor plus the magnetic field sensor,
 * the latter only when a GPS provider is listed; otherwise it uses the game rotation vector.
 * Landscape readings are smoothed and combined in onSensorChanged, while portrait readings are
 * converted directly with pitch and roll negated. start and stop do nothing unless
 * setEnabled(true) was called, and stop drops the listener and the SensorManager.
 */
package com.prinorix.video;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;

import com.prinorix.app.Common;

import java.util.List;

import timber.log.Timber;

/**
 * Detects device movement through the motion sensors and reports the resulting orientation
 * to a listener.
 */
public final class VRSensor implements SensorEventListener {
    /**
     * Last smoothed readings, which stay null until the first event of each type arrives.
     * Landscape produces no angles until both are set.
     */
    private float[] gravitySensorValues;
    private float[] magnetSensorValues;

    private SensorManager sensorManager;
    private Sensor sensorGravity = null;
    private Sensor sensorMagnet = null;
    private Sensor sensorRotation = null;

    /**
     * Reused on every event rather than allocated per reading.
     */
    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] rotationTempMatrix = new float[9];
    private float[] I = new float[9];

    /**
     * Smoothing weight: each update takes 75% of the difference to the new sample, so the filter
     * follows fresh data closely.
     */
    private static final float ALPHA = 0.75f;

    private VRDeviceListener listener;

    private boolean isEnabled;

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void start(Context context, VRDeviceListener listener) {
        if (this.isEnabled) {
            this.listener = listener;

            // Sensors are looked up only while no SensorManager is held, which is the first start
            // and the first start after stop, since stop clears it.
            if (this.sensorManager == null) {
                this.sensorManager =
                        (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                if (Common.isLandscapeOrientation()) {
                    List<Sensor> deviceGravityList =
                            this.sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
                    if (deviceGravityList.size() > 0) {
                        this.sensorGravity = deviceGravityList.get(0);
                    }

                    LocationManager locationManager =
                            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean deviceHasGPS =
                            locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
                    if (deviceHasGPS) {
                        List<Sensor> deviceMagnetList =
                                this.sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                        if (deviceMagnetList.size() > 0) {
                            this.sensorMagnet = deviceMagnetList.get(0);
                        }
                    }
                } else {
                    List<Sensor> deviceRotationList =
                            this.sensorManager.getSensorList(Sensor.TYPE_GAME_ROTATION_VECTOR);
                    if (deviceRotationList.size() > 0) {
                        this.sensorRotation = deviceRotationList.get(0);
                    }
                }
            }

            // Gravity without a magnet sensor registers nothing, so landscape support needs both.
            boolean supports360Control = false;

            if (this.sensorGravity != null && this.sensorMagnet != null) {
                this.sensorManager.registerListener(
                        this, this.sensorGravity, SensorManager.SENSOR_DELAY_GAME);
                this.sensorManager.registerListener(
                        this, this.sensorMagnet, SensorManager.SENSOR_DELAY_GAME);
                supports360Control = true;
            }

            if (this.sensorRotation != null) {
                this.sensorManager.registerListener(
                        this, this.sensorRotation, SensorManager.SENSOR_DELAY_GAME);
                supports360Control = true;
            }

            if (supports360Control) {
                Timber.d("SUPPORTS 360 ORIENTATION CONTROL");
            } else {
                Timber.d("360 ORIENTATION CONTROL NOT SUPPORTED");
            }

            // reset the orientation after 2 seconds
            Handler handler = new Handler();
            // Asks the listener to reset 2 s after start. The null check covers a stop within that
            // window, because stop clears the listener. The Handler posts to the looper of the
            // thread that calls start.
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            if (VRSensor.this.listener != null) {
                                VRSensor.this.listener.onResetOrientation();
                            }
                        }
                    },
                    2000);
        }
    }

    public void stop() {
        if (this.isEnabled) {
            this.listener = null;

            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this);
                this.sensorManager = null;
            }
        }
    }

    public void onSensorChanged(SensorEvent event) {
        if (Common.isLandscapeOrientation()) {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // The clone keeps the stored array apart from the event's array. lowPass stores
                // its input as is on the first reading and writes into the stored array
                // afterwards.
                this.gravitySensorValues =
                        this.lowPass(event.values.clone(), this.gravitySensorValues);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                this.magnetSensorValues =
                        this.lowPass(event.values.clone(), this.magnetSensorValues);
            }

            if (this.gravitySensorValues != null && this.magnetSensorValues != null) {
                SensorManager.getRotationMatrix(
                        this.rotationTempMatrix,
                        this.I,
                        this.gravitySensorValues,
                        this.magnetSensorValues);
                // Angles are taken in the frame remapped with AXIS_Y and AXIS_MINUS_Z rather than
                // in the raw device frame.
                SensorManager.remapCoordinateSystem(
                        this.rotationTempMatrix,
                        SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_Z,
                        this.rotationMatrix);
                SensorManager.getOrientation(this.rotationMatrix, this.orientation);
                // getOrientation returns radians, with azimuth in [-π, π] and pitch in [-π/2,
                // π/2]. Adding 180 and 90 shifts them to [0, 360] and [0, 180]; an azimuth of -π/2
                // gives -90 + 180 = 90.
                float vAzimuthDegrees =
                        (float) (this.orientation[0] * 180 / Math.PI + 180); // shift range to [0-360]
                float vPitchDegrees = (float) (this.orientation[1] * 180 / Math.PI + 90);
                float vRollDegrees = (float) (this.orientation[2] * 180 / Math.PI);
                // Roll wraps into [0, 360): -30 becomes 330, while positive values stay unchanged.
                if (vRollDegrees < 0) {
                    vRollDegrees = 360 + vRollDegrees;
                }
                if (this.listener != null) {
                    this.listener.onOrientationUpdated(
                            vAzimuthDegrees, vPitchDegrees, vRollDegrees);
                }
            }
        } else {
            // Other sensor types are ignored in this branch. There is no smoothing and no roll
            // wrap here, and pitch is sent negated: a raw 20 degrees shifts to 110 and arrives as
            // -110.
            if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(this.rotationMatrix, event.values);
                SensorManager.getOrientation(this.rotationMatrix, this.orientation);
                float vAzimuthDegrees =
                        (float) (this.orientation[0] * 180 / Math.PI + 180); // shift range to [0-360]
                float vPitchDegrees = (float) (this.orientation[1] * 180 / Math.PI + 90);
                float vRollDegrees = (float) (this.orientation[2] * 180 / Math.PI);
                if (this.listener != null) {
                    this.listener.onOrientationUpdated(
                            vAzimuthDegrees, -vPitchDegrees, -vRollDegrees);
                }
            }
        }
    }

    public void onAccuracyChanged(Sensor vSensor, int vAccuracy) {
        // do nothing
    }

    // exponential smoothing of the sensor values
    private float[] lowPass(float[] input, float[] output) {
        // With no earlier reading, the input array itself becomes the stored state.
        if (output == null) {
            return input;
        }

        // Updates output in place, moving each element 75% toward the new value: stored 10 and new
        // 2 give 10 + 0.75 × (2 − 10) = 4.
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Receives the degree angles from onSensorChanged and the reset that start posts after 2 s.
     */
    public interface VRDeviceListener {
        void onOrientationUpdated(float vAzimuthDegrees, float vPitchDegrees, float vRollDegrees);

        void shiftCameraPosition(float x, float y, float z);

        void onResetOrientation();
    }
}
