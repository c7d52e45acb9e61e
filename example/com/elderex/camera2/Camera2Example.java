/*
 * Runs the whole module end to end under Robolectric, printing each result instead of asserting
 * it. It installs the stub cameras first, then calls the view's surface listener, which creates
 * the Camera2Capture singleton that the rest of the run polls and drives. The steps run in a fixed
 * order: metering, a set asked for while unlocked, the lock, a bracket, the sensor limits, the
 * unlock and then the destroy. A held set only fires once the lock is taken, and the destroy call
 * tears down the camera and its threads. The helpers build the exposures array, an image listener
 * that records sizes, and a Promise that prints its outcome and settles a future the run can block
 * on.
 */
package com.elderex.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;

import com.elderex.camera2.stubs.ShadowCameraSession;
import com.elderex.camera2.stubs.StubCamera;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays React Native's part: makes the view, hands it a surface texture and calls the module as
 * its JavaScript side would, printing what comes back. Run: mvn -q test -Dtest=Camera2Example
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2Example {

    @Test
    public void run() throws Exception {
        // 1. Start: a front camera listed first, then the stand-in back camera.
        CameraCharacteristics front = StubCamera.characteristics();
        // Camera "0" is made front facing with a 270° sensor, and camera "1" keeps the stub's
        // defaults. The module should therefore open "1", the first camera that is not front
        // facing.
        StubCamera.set(front, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        StubCamera.set(front, CameraCharacteristics.SENSOR_ORIENTATION, 270);
        StubCamera.install("0", front);
        StubCamera.install("1", StubCamera.characteristics());

        Camera2View view = new Camera2View(new ThemedReactContext(RuntimeEnvironment.getApplication()));
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        // The listener is called by hand with a portrait 1080x2340 size. This call creates the
        // Camera2Capture singleton, starts its threads and opens the camera, so getInstance on the
        // next line only works after it.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 2340);
        Camera2Capture camera = Camera2Capture.getInstance();
        // The session is configured asynchronously, after the camera-ready future completes, so
        // the run polls for it instead of reading it once.
        while (!camera.isSessionConfigured()) {
            Thread.sleep(10);
        }
        System.out.println("1. sensor orientation: " + camera.getSensorOrientation()
                + ", preview size: " + camera.getPreviewSize(1080, 2340)
                + ", session configured: " + camera.isSessionConfigured());

        // 2. Preview metering, then a darker scene.
        Thread.sleep(500);
        System.out.println("2. preview info: " + camera.mPreviewInfo);
        // The stub draws grey = luminance × exposure (s) × ISO. At 20 the preview is darker, but
        // the brightness is divided back by exposure × ISO, so it should settle near 20/255.
        ShadowCameraSession.sceneLuminance = 20;
        Thread.sleep(500);
        System.out.println("2. preview info at scene luminance 20: " + camera.mPreviewInfo);

        // 3. A bracket set asked for before the lock is held.
        List<String> heldImages = new CopyOnWriteArrayList<>();
        // While unlocked, the set is held rather than shot, so no image arrives during the 300 ms
        // wait.
        camera.captureHDR(exposures(400, 0.05), listener(heldImages));
        Thread.sleep(300);
        System.out.println("3. images before the lock: " + heldImages.size());

        // 4. Lock, then a three-exposure bracket.
        CompletableFuture<Object> locked = new CompletableFuture<>();
        camera.lockCamera(promise("4. lockCamera resolved: ", locked));
        // Blocks until the promise settles. It throws a TimeoutException after 5 s, or an
        // ExecutionException if lockCamera rejected.
        locked.get(5, TimeUnit.SECONDS);
        List<String> bracketImages = new CopyOnWriteArrayList<>();
        camera.captureHDR(exposures(200, 0.01, 0.1, 0.5), listener(bracketImages));
        // The lock also releases the held single-exposure set, so both lists fill. Waiting only
        // for the three bracket images relies on held sets running first, as the rules test
        // checks.
        while (bracketImages.size() < 3) {
            Thread.sleep(10);
        }
        System.out.println("4. held set's images: " + heldImages);
        System.out.println("4. bracket's images: " + bracketImages);

        // 5. Sensor limits, orientation and lens.
        System.out.println("5. exposure boundaries: " + camera.getExposureTimeBoundaries()
                + ", ISO boundaries: " + camera.getISOBoundaries());
        System.out.println("5. camera rotation: " + camera.getCameraRotation()
                + ", f-number: " + camera.getFNumber() + ", largest size: " + camera.getLargestSize());

        // 6. Unlock, then close.
        camera.unlockCamera(promise("6. unlockCamera resolved: ", new CompletableFuture<>()));
        // Unlock brings back the metering preview, and the pause lets new results refill
        // mPreviewInfo before it is printed.
        Thread.sleep(500);
        System.out.println("6. preview info: " + camera.mPreviewInfo);
        // Destroying the texture closes the camera and stops the threads, so isSessionConfigured
        // reads false afterwards.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        System.out.println("6. session configured after destroy: " + camera.isSessionConfigured());
    }

    /** The exposures array that the JavaScript side hands captureHDR. */
    static WritableNativeArray exposures(int iso, double... seconds) {
        WritableNativeArray exposures = new WritableNativeArray();
        // Builds one map per exposure time, all sharing the ISO. For example, exposures(200, 0.01,
        // 0.1, 0.5) gives three maps, with exposure in seconds.
        for (double exposure : seconds) {
            WritableNativeMap map = new WritableNativeMap();
            map.putDouble("exposure", exposure);
            map.putInt("iso", iso);
            exposures.pushMap(map);
        }
        return exposures;
    }

    private static ImageReader.OnImageAvailableListener listener(List<String> images) {
        return reader -> {
            Image image = reader.acquireNextImage();
            images.add(image.getWidth() + "x" + image.getHeight());
            // Closing hands the buffer back to the reader. Without it, acquireNextImage fails once
            // the reader's maximum number of images are held.
            image.close();
        };
    }

    /**
     * Prints the outcome and settles the future, so the run can block on the future with a
     * timeout.
     */
    private static Promise promise(String label, CompletableFuture<Object> settled) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(label + value);
                settled.complete(value);
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println(label + "rejected " + throwable);
                settled.completeExceptionally(throwable);
            }
        };
    }
}
