/*
 * Opens a camera through the camera2 CameraManager and streams its preview onto a caller's
 * Surface, falling back to StandInCameraSource when the device lists no camera. openCamera comes
 * first: it closes whatever is open, picks the camera and preview size, and computes
 * frameRotation. When the device opens, it fires onProviderStarted, and startPreview then builds a
 * capture session on that device. openingParams ties each asynchronous device callback to the
 * request that made it, so callbacks from a closed or replaced open are dropped. Open errors are
 * retried up to openAttempts tries before the fail listeners hear of it.
 */
package com.prinorix.videorecording.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.prinorix.app.App;
import com.prinorix.videorecording.ProviderStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Opens a camera by lens facing and streams its preview onto the surface FilterProcessor gives it.
 * Without any camera it runs StandInCameraSource instead. Listeners are called on the main thread.
 */
public class CameraProvider {

    /**
     * id is the lens facing (CameraCharacteristics.LENS_FACING_*), the preview size is asked for
     * when opening and is the one in use once started.
     */
    public static class CameraParams {
        /**
         * Matched against CameraCharacteristics.LENS_FACING in findCamera, which falls back to the
         * first listed camera when nothing matches.
         */
        public final int id;
        public final int previewWidth;
        public final int previewHeight;

        public CameraParams(int id, int previewWidth, int previewHeight) {
            this.id = id;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
    }

    public interface OnCameraFailListener {
        void onCameraFail(CameraParams params);
    }

    /**
     * Fetched once from the application; every camera lookup and open below goes through this
     * manager.
     */
    private final CameraManager cameraManager = (CameraManager) App.getInstance().getSystemService(Context.CAMERA_SERVICE);
    /**
     * Device callbacks, session callbacks and startPreview's posted work all run on this
     * main-looper handler, which is also where the listeners get called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ProviderStateListener<CameraParams>> stateListeners = new ArrayList<>();
    private final List<OnCameraFailListener> failListeners = new ArrayList<>();
    private final int deviceOrientation;
    private final int openAttempts;

    /**
     * Set by onOpened and cleared by closeCamera; non-null means listeners were told of a start,
     * which is how closeCamera decides whether to report a stop.
     */
    private CameraParams currentParams;
    /**
     * The params object of the open in flight, compared by identity in the device callbacks;
     * closeCamera nulls it and a new openCamera replaces it, so late callbacks from an earlier
     * open close their camera and return.
     */
    private CameraParams openingParams;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private StandInCameraSource standInSource;
    private int frameRotation;
    /**
     * Counts consecutive open errors for the current params; reset to zero on a successful open
     * and again once the retries are used up.
     */
    private int failedAttempts;

    /**
     * deviceOrientation is the natural orientation of the device (Configuration.ORIENTATION_*);
     * a camera that errors while opening is tried up to openAttempts times before it fails.
     */
    public CameraProvider(int deviceOrientation, int openAttempts) {
        this.deviceOrientation = deviceOrientation;
        this.openAttempts = openAttempts;
    }

    public void addCameraStateListener(ProviderStateListener<CameraParams> listener) {
        stateListeners.add(listener);
    }

    public void removeCameraStateListener(ProviderStateListener<CameraParams> listener) {
        stateListeners.remove(listener);
    }

    public void addOnCameraFailListener(OnCameraFailListener listener) {
        failListeners.add(listener);
    }

    public int getNumberOfCameras() {
        try {
            return cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            Timber.e(e, "Can't list cameras");
            return 0;
        }
    }

    public CameraParams getCurrentCameraParams() {
        return currentParams;
    }

    /**
     * Degrees to turn the frames clockwise so they stand upright on the landscape screen.
     */
    public int getFrameRotation() {
        return frameRotation;
    }

    /**
     * Closes the open camera and opens the one facing params.id, or any camera when none faces
     * that way.
     */
    public void openCamera(final CameraParams params) {
        closeCamera();
        try {
            String cameraId = findCamera(params.id);
            // findCamera returns null only when the device lists no camera at all.
            if (cameraId == null) {
                Timber.w("No camera; the stand-in source runs");
                standInSource = new StandInCameraSource();
                frameRotation = 0;
                onOpened(params);
                return;
            }
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // The nearest size among those a SurfaceTexture can receive; the params reported on
            // open carry this size rather than the requested one.
            final Size size = choosePreviewSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(SurfaceTexture.class), params);
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Front cameras add the screen turn and back cameras subtract it, with +360 keeping
            // the result non-negative. For example, on a portrait-natural device a back sensor at
            // 90 gives (90 - 90 + 360) % 360 = 0, and a front sensor at 270 gives (270 + 90) % 360
            // = 0.
            int screenRotation = deviceOrientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
            frameRotation = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                    ? (sensorOrientation + screenRotation) % 360 : (sensorOrientation - screenRotation + 360) % 360;

            // Set before the open call so that the callbacks, which arrive later on the handler,
            // can recognise this request.
            openingParams = params;
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A camera closed or switched while it opened is not wanted any more.
                    if (openingParams != params) {
                        camera.close();
                        return;
                    }
                    cameraDevice = camera;
                    failedAttempts = 0;
                    // Listeners receive the chosen preview size, so they learn what the camera
                    // actually streams.
                    CameraProvider.this.onOpened(new CameraParams(params.id, size.getWidth(), size.getHeight()));
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect goes through the same close-and-retry path as an error, logged
                    // with code 0.
                    onError(camera, 0);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Timber.e("Camera error %d", error);
                    // The device is closed before the staleness check so that a camera from an
                    // abandoned open is still released.
                    camera.close();
                    if (openingParams != params) {
                        return;
                    }
                    // closeCamera also nulls openingParams and reports a stop when a start had
                    // been reported; the retry below then sets openingParams again.
                    if (camera == cameraDevice) {
                        closeCamera();
                    }
                    // With openAttempts 3, the first two errors reopen with the same params
                    // object, so the retried callbacks still pass the identity check, and the
                    // third error calls fail. An openAttempts of 1 or less fails on the first
                    // error.
                    if (++failedAttempts < openAttempts) {
                        openCamera(params);
                    } else {
                        failedAttempts = 0;
                        fail(params);
                    }
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Timber.e(e, "Can't open camera");
            fail(params);
        }
    }

    /**
     * Streams the preview of the open camera onto the surface.
     */
    public void startPreview(final Surface surface) {
        handler.post(() -> {
            if (standInSource != null) {
                standInSource.start(surface);
            } else if (cameraDevice != null) {
                try {
                    // The session has this single output, and the same surface becomes the target
                    // of the repeating request.
                    cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            try {
                                // TEMPLATE_RECORD asks for recording-style settings; the repeating
                                // request keeps frames flowing until the session is closed.
                                CaptureRequest.Builder request = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                request.addTarget(surface);
                                session.setRepeatingRequest(request.build(), null, handler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                Timber.e(e, "Can't start preview");
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Timber.e("Preview session failed");
                            // Reported with currentParams, the params the provider started with.
                            fail(currentParams);
                        }
                    }, handler);
                } catch (CameraAccessException | IllegalStateException e) {
                    Timber.e(e, "Can't create preview session");
                    fail(currentParams);
                }
            }
        });
    }

    public void closeCamera() {
        // Nulling this first marks any open still in flight as abandoned, so its callbacks close
        // their device and return.
        openingParams = null;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (standInSource != null) {
            standInSource.stop();
            standInSource = null;
        }
        // Stop listeners are told only if a start was reported, so a second close, or a close
        // before the open finished, notifies nobody.
        if (currentParams != null) {
            CameraParams params = currentParams;
            currentParams = null;
            // Iterating over a copy lets a listener add or remove listeners during its callback
            // without a ConcurrentModificationException.
            for (ProviderStateListener<CameraParams> listener : new ArrayList<>(stateListeners)) {
                listener.onProviderStopped(params);
            }
        }
    }

    private void onOpened(CameraParams params) {
        currentParams = params;
        for (ProviderStateListener<CameraParams> listener : new ArrayList<>(stateListeners)) {
            listener.onProviderStarted(params);
        }
    }

    private void fail(CameraParams params) {
        for (OnCameraFailListener listener : failListeners) {
            listener.onCameraFail(params);
        }
    }

    private String findCamera(int lensFacing) throws CameraAccessException {
        String[] ids = cameraManager.getCameraIdList();
        for (String id : ids) {
            Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING may be null, which is why it is checked before unboxing.
            if (facing != null && facing == lensFacing) {
                return id;
            }
        }
        // Without a match, the first listed camera is used whatever its facing; null comes back
        // only for an empty list.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * The supported size nearest to the one asked for, for example 1280x720 itself when offered.
     */
    private static Size choosePreviewSize(Size[] sizes, CameraParams params) {
        // If the camera offers no sizes at all, the requested size is returned unchanged.
        Size best = new Size(params.previewWidth, params.previewHeight);
        int bestDistance = Integer.MAX_VALUE;
        for (Size size : sizes) {
            // Distance is the sum of the width and height differences. Asking for 1280x720 among
            // 1920x1080 (640 + 360 = 1000) and 640x480 (640 + 240 = 880) picks 640x480. On a tie
            // the earlier size stays, because the comparison is strict.
            int distance = Math.abs(size.getWidth() - params.previewWidth) + Math.abs(size.getHeight() - params.previewHeight);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }
}
