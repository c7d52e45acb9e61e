/*
 * Builds each test's camera the way React Native would, and tears it down after every test through
 * the same surface listener. start installs the camera as "1", makes the view and shows the
 * surface, while showSurface alone can reopen on the existing view. The helpers poll with a 5 s
 * wall-clock limit, pause the camera callback thread so messages pile up, record images by label
 * and size, and turn a Promise into a future that tests can block on.
 */
package com.elderex.camera2;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.os.HandlerThread;

import com.elderex.camera2.stubs.ShadowCameraSession;
import com.elderex.camera2.stubs.StubCamera;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * Starts the module as React Native does: a Camera2View made with a ThemedReactContext, its
 * surface texture handed to its own listener. Every test ends by destroying that surface.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestSupport {

    protected Camera2View mView;
    protected SurfaceTexture mTexture;

    protected Camera2Capture start(CameraCharacteristics characteristics) {
        // Camera "1" is used so a test can first put another camera at "0".
        StubCamera.install("1", characteristics);
        mView = new Camera2View(new ThemedReactContext(RuntimeEnvironment.getApplication()));
        return showSurface();
    }

    protected Camera2Capture showSurface() {
        mTexture = new SurfaceTexture(false);
        mView.setSurfaceTexture(mTexture);
        // The listener is called directly with a portrait 1080x2340 view size.
        mView.getSurfaceTextureListener().onSurfaceTextureAvailable(mTexture, 1080, 2340);
        Camera2Capture capture = Camera2Capture.getInstance();
        // Ready once the preview's first result has come back.
        await(() -> capture.isSessionConfigured() && capture.mPreviewInfo.containsKey("exposure"));
        return capture;
    }

    @After
    public void destroySurface() {
        // mView is null when a test never called start.
        if (mView != null) {
            mView.getSurfaceTextureListener().onSurfaceTextureDestroyed(mTexture);
        }
        // Puts the static stub state back to luminance 50 and 3 searching frames, and clears the
        // grey levels, so each test starts alike.
        ShadowCameraSession.reset();
    }

    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms. The final assert checks once more, so a condition that becomes true
        // right at the deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met within 5 s", condition.getAsBoolean());
    }

    /** Pauses the threads named CameraBackground (device callbacks and images); messages queue up. */
    protected static List<ShadowPausedLooper> pauseCameraThreads() {
        List<ShadowPausedLooper> loopers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only live HandlerThreads whose name is exactly "CameraBackground" are paused.
            if (thread instanceof HandlerThread && thread.isAlive() && thread.getName().equals("CameraBackground")) {
                ShadowPausedLooper looper = Shadow.extract(((HandlerThread) thread).getLooper());
                // From here, messages queue up until unPause or idle is called on the looper.
                looper.pause();
                loopers.add(looper);
            }
        }
        return loopers;
    }

    /** Records each image as "label:WxH". */
    protected static ImageReader.OnImageAvailableListener listener(String label, List<String> images) {
        return reader -> {
            Image image = reader.acquireNextImage();
            images.add(label + ":" + image.getWidth() + "x" + image.getHeight());
            // Closing returns the buffer to the reader so later images can still be acquired.
            image.close();
        };
    }

    /**
     * resolve completes the future and reject completes it exceptionally, so get throws an
     * ExecutionException on rejection.
     */
    protected static class FuturePromise extends CompletableFuture<Object> implements Promise {
        @Override
        public void resolve(Object value) {
            complete(value);
        }

        @Override
        public void reject(Throwable throwable) {
            completeExceptionally(throwable);
        }
    }
}
