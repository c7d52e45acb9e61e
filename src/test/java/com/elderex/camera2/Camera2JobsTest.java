/*
 * Each test starts the module through the view, as the bridge does, and checks one job. The jobs
 * covered are camera choice, metering, lock and unlock, the bracket, the sensor limits, rotation,
 * the chosen sizes, and recovery after a disconnect. The expected numbers follow from the stub
 * session's drawing rule, grey = luminance × exposure × ISO, and from the default stub
 * characteristics. The shared support class starts and ends each test.
 */
package com.elderex.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.elderex.camera2.stubs.ShadowCameraSession;
import com.elderex.camera2.stubs.StubCamera;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** One test for each job of the module, started as React Native starts it. */
public class Camera2JobsTest extends CameraTestSupport {

    /** The stand-in's auto exposure: 50 x 0.0333 s x ISO 100 draws grey 166. */
    private static final int AUTO_GREY = 166;

    @Test
    public void startsThePreviewOnTheFirstCameraThatIsNotFrontFacing() {
        CameraCharacteristics front = StubCamera.characteristics();
        StubCamera.set(front, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        StubCamera.set(front, CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // start installs the default camera as "1" next to this front camera. A sensor orientation
        // of 90 rather than 270 shows that "1" was opened.
        StubCamera.install("0", front);

        Camera2Capture capture = start(StubCamera.characteristics());

        assertTrue(capture.isSessionConfigured());
        assertEquals(90, capture.getSensorOrientation());
        // A grey level exists only once a preview frame has reached this view's texture.
        await(() -> ShadowCameraSession.greyLevel(mTexture) != null);
    }

    @Test
    public void meteringReadsEachResultAndTheSceneBrightness() {
        Camera2Capture capture = start(StubCamera.characteristics());
        await(() -> brightness(capture) > 0);

        // The stub's auto exposure of 33333333 ns is reported in seconds.
        assertEquals(0.0333, (Double) capture.mPreviewInfo.get("exposure"), 0.0001);
        assertEquals(100, capture.mPreviewInfo.get("iso"));
        // The stub reports the first listed aperture and focal length of the characteristics.
        assertEquals(1.8f, (Float) capture.mPreviewInfo.get("fNumber"), 0.0001f);
        assertEquals(4.3f, (Float) capture.mPreviewInfo.get("fLength"), 0.0001f);
        // Divided by exposure x ISO, the reading is the scene's own luminance out of 255.
        assertEquals(50 / 255.0, brightness(capture), 0.002);

        ShadowCameraSession.sceneLuminance = 20;
        // At luminance 20 the grey is 20 × 0.0333 × 100 = 66, and 66/255 / 3.33 ≈ 0.0777, within
        // 0.002 of 20/255.
        await(() -> Math.abs(brightness(capture) - 20 / 255.0) < 0.002);
    }

    @Test
    public void lockSwitchesToTheLockedPreviewAndUnlockBackToMetering() throws Exception {
        Camera2Capture capture = start(StubCamera.characteristics());
        FuturePromise lock = new FuturePromise();
        capture.lockCamera(lock);
        assertEquals(true, lock.get(5, TimeUnit.SECONDS));

        // The locked preview has no result callback, so metering stops.
        Thread.sleep(100);
        // The first sleep lets results already in flight land before the clear. The second sleep
        // checks that none arrive afterwards.
        capture.mPreviewInfo.clear();
        Thread.sleep(200);
        assertTrue(capture.mPreviewInfo.isEmpty());
        // Frames still arrive at the auto-exposure grey, so only the result callback is gone.
        assertEquals(AUTO_GREY, (int) ShadowCameraSession.greyLevel(mTexture));

        FuturePromise unlock = new FuturePromise();
        capture.unlockCamera(unlock);
        assertEquals(true, unlock.get(5, TimeUnit.SECONDS));
        await(() -> capture.mPreviewInfo.containsKey("exposure"));
    }

    @Test
    public void bracketGivesOneJpegPerExposureThenResumesTheLockedPreview() throws Exception {
        Camera2Capture capture = start(StubCamera.characteristics());
        FuturePromise lock = new FuturePromise();
        capture.lockCamera(lock);
        lock.get(5, TimeUnit.SECONDS);

        List<String> images = new CopyOnWriteArrayList<>();
        // Three exposures at ISO 200, each expected as one JPEG at the size getLargestSize
        // reports.
        capture.captureHDR(Camera2Example.exposures(200, 0.01, 0.1, 0.5), listener("hdr", images));
        await(() -> images.size() == 3);

        String jpeg = "hdr:" + capture.getLargestSize();
        assertEquals(Collections.nCopies(3, jpeg), images);
        // The last bracket frame (0.5 s at ISO 200) draws white; the locked preview draws grey again.
        Thread.sleep(200);
        // 0.5 s × 200 × 50 = 5000, which is clipped to 255. The grey returning to 166 shows that
        // the locked preview took over again.
        await(() -> ShadowCameraSession.greyLevel(mTexture) == AUTO_GREY);
    }

    @Test
    public void sensorLimitsComeInSeconds() {
        Camera2Capture capture = start(StubCamera.characteristics());

        WritableNativeMap exposure = capture.getExposureTimeBoundaries();
        // The tolerance of 1e-9 means the limits must come out as exact seconds.
        assertEquals(0.0001, exposure.getDouble("min"), 1e-9);
        assertEquals(1.0, exposure.getDouble("max"), 1e-9);
        WritableNativeMap iso = capture.getISOBoundaries();
        assertEquals(50, iso.getInt("min"));
        assertEquals(3200, iso.getInt("max"));
    }

    @Test
    public void rotationFollowsTheDisplayAndTheSensor() {
        Camera2Capture capture = start(StubCamera.characteristics());

        assertEquals(90, capture.getSensorOrientation());
        assertEquals(1.8, capture.getFNumber(), 0.0001);
        // Both readings fit (sensor − display + 360) mod 360: 90 with the display at 0°, and (90 −
        // 270 + 360) = 180 at 270°.
        assertEquals(90, (int) capture.getCameraRotation());

        WindowManager window = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        Display display = window.getDefaultDisplay();
        ((ShadowDisplay) Shadow.extract(display)).setRotation(Surface.ROTATION_270);
        assertEquals(180, (int) capture.getCameraRotation());
    }

    @Test
    public void sizesFitTheViewAndPreferA4To3Jpeg() {
        Camera2Capture capture = start(StubCamera.characteristics());

        // No 2340:1080 size within 2560x1080, so the largest of any ratio.
        assertEquals(new Size(1920, 1080), capture.getPreviewSize(1080, 2340));
        // This is the 4:3 JPEG size in the default list, chosen over any larger size.
        assertEquals(new Size(2048, 1536), capture.getLargestSize());
    }

    @Test
    public void disconnectAndCloseLeaveTheCameraReadyToOpenAgain() {
        Camera2Capture capture = start(StubCamera.characteristics());
        // The first future is kept so its replacement can be detected.
        CompletableFuture<Boolean> opened = capture.cameraReadyFuture;
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);

        ((ShadowCameraManager) Shadow.extract(manager)).triggerDisconnect();
        await(() -> capture.cameraReadyFuture != opened);
        // After the disconnect, a fresh future that has not completed stands in place of the
        // first.
        assertFalse(capture.cameraReadyFuture.isDone());

        mView.getSurfaceTextureListener().onSurfaceTextureDestroyed(mTexture);
        assertFalse(capture.isSessionConfigured());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // After the destroy, no thread whose name ends in "Background" may still be running.
            assertFalse(thread.getName(), thread.getName().endsWith("Background") && thread.isAlive());
        }

        // The same view gets a new texture. The listener builds a new Camera2Capture, which must
        // meter again.
        Camera2Capture reopened = showSurface();
        assertNotSame(capture, reopened);
        await(() -> reopened.mPreviewInfo.containsKey("exposure"));
        assertNotNull(ShadowCameraSession.greyLevel(mTexture));
    }

    private static double brightness(Camera2Capture capture) {
        Object brightness = capture.mPreviewInfo.get("brightness");
        // Returns 0 until the first reading has been stored.
        return brightness == null ? 0 : (Double) brightness;
    }
}
