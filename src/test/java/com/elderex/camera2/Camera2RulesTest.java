/*
 * Tests the choice rules behind the jobs and the paths where things fail. The preview-size and
 * JPEG-size tiers are checked directly on a Camera2Capture built without a view, because they read
 * only the stream configuration map. The lock's waits are checked against auto-exposure frames
 * that never settle and against a fixed-focus legacy camera. Races are checked by pausing the
 * camera callback thread while the camera closes. The queue of sets held while unlocked is checked
 * for first-in-first-out order.
 */
package com.elderex.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.Surface;

import com.elderex.camera2.stubs.ShadowCameraSession;
import com.elderex.camera2.stubs.StubCamera;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The rules, branches and error paths that the jobs rest on. */
public class Camera2RulesTest extends CameraTestSupport {

    @Test
    public void previewSizeTakesItsThreeTiersThenTheFirstSize() {
        CameraCharacteristics camera = StubCamera.characteristics();
        StubCamera.install("0", camera);
        // No view or surface is created; the size rules need only the installed characteristics.
        Camera2Capture capture = new Camera2Capture(new ThemedReactContext(RuntimeEnvironment.getApplication()));

        offer(camera, new Size(1920, 1080), new Size(1280, 720), new Size(2560, 1080), new Size(640, 360));
        // The smallest 16:9 size that covers the view
        assertEquals(new Size(1280, 720), capture.getPreviewSize(720, 1280));
        // None covers it: the largest 16:9 size, though 1440x1080 is larger
        offer(camera, new Size(640, 360), new Size(1280, 720), new Size(1440, 1080));
        // A 1080x1920 view is covered by none of these sizes.
        assertEquals(new Size(1280, 720), capture.getPreviewSize(1080, 1920));
        // No 16:9 size: the largest of any ratio within 2560x1080
        offer(camera, new Size(640, 480), new Size(1440, 1080), new Size(4032, 3024));
        // 4032x3024 is wider than 2560, which leaves 1440x1080 as the largest within bounds.
        assertEquals(new Size(1440, 1080), capture.getPreviewSize(1080, 1920));
        // Every size beyond 2560x1080: the first listed
        offer(camera, new Size(4032, 3024), new Size(2048, 1536));
        // Both sizes exceed 2560x1080, so the first one listed is taken.
        assertEquals(new Size(4032, 3024), capture.getPreviewSize(1080, 1920));
    }

    @Test
    public void jpegSizePrefersTheListedSizesThenARatioWindow() {
        CameraCharacteristics camera = StubCamera.characteristics();
        StubCamera.install("0", camera);
        Camera2Capture capture = new Camera2Capture(new ThemedReactContext(RuntimeEnvironment.getApplication()));

        // The first 2108x1536 or 2048x1536 listed, before any larger size
        offer(camera, new Size(3264, 2448), new Size(2048, 1536), new Size(2108, 1536));
        // 2048x1536 is taken even though the larger 3264x2448 is listed first.
        assertEquals(new Size(2048, 1536), capture.getLargestSize());
        // Within 3500 and a ratio strictly between 1.2 and 1.8
        offer(camera, new Size(4032, 3024), new Size(3264, 2448), new Size(3400, 1700),
                new Size(2448, 2448), new Size(1280, 720));
        // 4032 exceeds 3500, 3400x1700 has ratio 2.0 and 2448x2448 has ratio 1.0. That leaves
        // 3264x2448 at ratio 1.33 as the largest that qualifies.
        assertEquals(new Size(3264, 2448), capture.getLargestSize());
        offer(camera, new Size(4032, 3024), new Size(2000, 1000), new Size(1200, 1000));
        // Nothing qualifies: 2000x1000 has ratio 2.0 and 1200x1000 sits exactly at 1.2. The result
        // is 1920x1080, a size that was not even offered.
        assertEquals(new Size(1920, 1080), capture.getLargestSize());
    }

    @Test
    public void lockWaitsForAutoExposureUntilTheTimeout() throws Exception {
        // With this setting, auto exposure keeps reporting SEARCHING on every frame.
        ShadowCameraSession.searchingFrames = Integer.MAX_VALUE;
        Camera2Capture capture = start(StubCamera.characteristics());
        FuturePromise lock = new FuturePromise();
        capture.lockCamera(lock);

        Thread.sleep(300);
        assertFalse(lock.isDone());
        // Real time alone does not end the wait, but moving Robolectric's clock past 1000 ms does.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        assertEquals(true, lock.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void lockSkipsFocusOnAFixedLensAndExposureOnLegacyHardware() throws Exception {
        ShadowCameraSession.searchingFrames = Integer.MAX_VALUE;
        CameraCharacteristics camera = StubCamera.characteristics();
        StubCamera.set(camera, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        StubCamera.set(camera, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        Camera2Capture capture = start(camera);
        FuturePromise lock = new FuturePromise();
        capture.lockCamera(lock);

        // No AF mode is set, so AF stays INACTIVE, and AE never converges: neither is waited for.
        assertEquals(true, lock.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void lockRejectsWhenTheCameraClosesAsItLocks() throws Exception {
        // Auto exposure converges on the first frame, so the lock would settle right away if its
        // results were handled.
        ShadowCameraSession.searchingFrames = 0;
        Camera2Capture capture = start(StubCamera.characteristics());
        List<ShadowPausedLooper> loopers = pauseCameraThreads();
        FuturePromise lock = new FuturePromise();
        capture.lockCamera(lock);
        // Settled results wait on the paused thread while the camera closes.
        Thread.sleep(100);
        // The camera closes while the lock's results still sit in the paused thread's queue. Once
        // they are released, the lock must reject.
        capture.closeCamera();
        loopers.forEach(ShadowPausedLooper::unPause);

        assertThrows(ExecutionException.class, () -> lock.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aSessionConfiguresAfterTheCameraClosedWhileConfiguring() {
        Camera2Capture capture = start(StubCamera.characteristics());
        List<ShadowPausedLooper> loopers = pauseCameraThreads();
        capture.createCameraPreviewSession();
        capture.closeCamera();
        // The session's configure callback was queued before the close. Unpausing delivers it to a
        // camera that is already gone.
        loopers.forEach(ShadowPausedLooper::unPause);

        capture.setPreviewSurface(new Surface(mTexture));
        capture.openCamera();
        // idle runs the queued open callbacks, so the camera is ready before the second session is
        // asked for.
        loopers.forEach(ShadowPausedLooper::idle);
        capture.createCameraPreviewSession();
        await(capture::isSessionConfigured);
    }

    @Test
    public void setsHeldWhileUnlockedRunFirstInFirstOut() throws Exception {
        Camera2Capture capture = start(StubCamera.characteristics());
        List<String> images = new CopyOnWriteArrayList<>();
        capture.captureHDR(Camera2Example.exposures(100, 0.01), listener("held", images));
        Thread.sleep(300);
        // The set is held while the camera is unlocked.
        assertTrue(images.isEmpty());

        FuturePromise lock = new FuturePromise();
        capture.lockCamera(lock);
        lock.get(5, TimeUnit.SECONDS);
        capture.captureHDR(Camera2Example.exposures(100, 0.02, 0.04), listener("second", images));
        capture.captureHDR(Camera2Example.exposures(100, 0.08), listener("third", images));
        await(() -> images.size() == 4);

        // After the lock, the held set comes first, then both of the second set's images, then the
        // third set's image.
        assertEquals(Arrays.asList("held:2048x1536", "second:2048x1536", "second:2048x1536",
                "third:2048x1536"), images);
    }

    private static void offer(CameraCharacteristics camera, Size... sizes) {
        // Replaces the whole stream configuration map, so each call sets the complete list of
        // sizes.
        StubCamera.set(camera, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StubCamera.streamMap(sizes));
    }
}
