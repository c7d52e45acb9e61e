// Stand-in for the camera device: a shadow of the capture session that, unlike Robolectric's own,
// delivers frames. Each frame draws on the request's target surfaces (one image for an ImageReader,
// a grey level for a preview SurfaceTexture) and reports a capture result. Registered for every
// Robolectric run in src/test/resources/robolectric.properties.
package com.elderex.camera2.stubs;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {

    private static final long AUTO_EXPOSURE_NS = 33333333L;
    private static final int AUTO_ISO = 100;
    private static final long FRAME_INTERVAL_MS = 33;

    /** Scene luminance: a preview frame's grey level is this times exposure (s) times ISO. */
    public static volatile double sceneLuminance = 50;
    /** How many frames of a repeating request with AE on report SEARCHING before CONVERGED. */
    public static volatile int searchingFrames = 3;

    private static final Map<SurfaceTexture, Integer> sGreyLevels = new ConcurrentHashMap<>();

    @RealObject private CameraCaptureSessionImpl mSession;
    private Timer mRepeatingTimer;

    /** Back to the default settings; the tests call it after each test. */
    public static void reset() {
        sceneLuminance = 50;
        searchingFrames = 3;
        sGreyLevels.clear();
    }

    /** The grey level last drawn on a preview texture, or null before any frame. */
    public static Integer greyLevel(SurfaceTexture texture) {
        return sGreyLevels.get(texture);
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        mRepeatingTimer = new Timer("StubCameraFrames", true);
        mRepeatingTimer.schedule(new TimerTask() {
            private int mFrame = 0;

            @Override
            public void run() {
                deliver(request, callback, handler, mFrame++);
            }
        }, 0, FRAME_INTERVAL_MS);
        // Always returns 0 in this stub, whereas a real session returns a unique capture sequence
        // id.
        return 0;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (mRepeatingTimer != null) {
            mRepeatingTimer.cancel();
            mRepeatingTimer = null;
        }
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        deliver(request, callback, handler, Integer.MAX_VALUE);
        // Returns 0 here, as captureBurst does too; a real session returns a capture sequence id.
        return 0;
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        for (CaptureRequest request : requests) {
            deliver(request, callback, handler, Integer.MAX_VALUE);
        }
        return 0;
    }

    @Implementation
    protected void close() {
        stopRepeating();
        super.close();
    }

    /** frame counts the frames of a repeating request; single captures pass MAX_VALUE. */
    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler, int frame) {
        Runnable drawFrame = () -> {
            boolean aeOn = !Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF)
                    .equals(request.get(CaptureRequest.CONTROL_AE_MODE));
            long exposure = aeOn ? AUTO_EXPOSURE_NS : request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            long frameDuration = aeOn ? AUTO_EXPOSURE_NS : request.get(CaptureRequest.SENSOR_FRAME_DURATION);
            int iso = aeOn ? AUTO_ISO : request.get(CaptureRequest.SENSOR_SENSITIVITY);

            for (Surface surface : request.getTargets()) {
                SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
                if (texture == null) {
                    // An ImageReader's surface: posting its canvas makes one image available.
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                } else {
                    sGreyLevels.put(texture,
                            (int) Math.min(255, sceneLuminance * exposure / 1e9 * iso));
                }
            }
            if (callback == null) {
                return;
            }

            CameraCharacteristics characteristics = characteristics();
            // Only onCaptureCompleted is called; a real session also calls onCaptureStarted for
            // each capture first.
            callback.onCaptureCompleted(mSession, request, TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
                    .set(CaptureResult.SENSOR_FRAME_DURATION, frameDuration)
                    .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                    .set(CaptureResult.LENS_APERTURE,
                            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0])
                    .set(CaptureResult.LENS_FOCAL_LENGTH,
                            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0])
                    .set(CaptureResult.CONTROL_AF_STATE,
                            request.get(CaptureRequest.CONTROL_AF_MODE) != null
                                    ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                                    : CaptureResult.CONTROL_AF_STATE_INACTIVE)
                    .set(CaptureResult.CONTROL_AE_STATE,
                            aeOn && frame < searchingFrames
                                    ? CaptureResult.CONTROL_AE_STATE_SEARCHING
                                    : CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                    .build());
        };
        if (handler == null) {
            // With no handler, the frame runs at once on the calling thread. A real session posts
            // it to the calling thread's looper instead.
            drawFrame.run();
        } else {
            handler.post(drawFrame);
        }
    }

    private CameraCharacteristics characteristics() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        try {
            return manager.getCameraCharacteristics(mSession.getDevice().getId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
