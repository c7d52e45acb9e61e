/*
 * Ties the camera's lifetime to the view's surface texture. When the texture appears, the view
 * creates a fresh Camera2Capture, sizes the texture's buffers to the chosen preview size and
 * starts the three threads. It then opens the camera and configures the session only once the
 * camera-ready future completes. When the texture is destroyed, the view closes the camera and
 * stops the threads in reverse order. A static reference to the last view built lets
 * Camera2Capture reach the brightness meter.
 */
package com.elderex.camera2;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The preview view that React Native's view manager makes. Its own surface texture starts and
 * stops the camera.
 */
public class Camera2View extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "Camera2View";

    private final ThemedReactContext mContext;
    /**
     * The meter measures this view's own pixels. Camera2Capture reaches it through getInstance.
     */
    public BitmapUtils bitmapUtils;
    /**
     * Each new view overwrites this field, so only the most recently constructed view is
     * reachable.
     */
    private static Camera2View ourInstance;

    /**
     * The last view made; Camera2Capture reads its brightness meter through it.
     */
    public static Camera2View getInstance() {
        return ourInstance;
    }

    public Camera2View(ThemedReactContext context) {
        super(context);
        mContext = context;
        bitmapUtils = new BitmapUtils(this);
        setSurfaceTextureListener(this);
        ourInstance = this;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        Log.v(TAG, "Surface texture available: " + width + "x" + height);
        // A new Camera2Capture is created each time a surface appears. The jobs test checks that
        // the instance after a destroy and show is not the same one.
        Camera2Capture.createInstance(mContext);
        Camera2Capture capture = Camera2Capture.getInstance();

        Size previewSize = capture.getPreviewSize(width, height);
        // Sets the texture's buffers to the size the camera will stream, not to the view's width
        // and height.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        capture.setPreviewSurface(new Surface(texture));

        // Device callbacks run on the background thread, so it starts before openCamera; the
        // session needs both surfaces, so it is configured once the camera is open.
        capture.startBackgroundThread();
        capture.startCaptureThread();
        capture.startImageProcessingThread();
        capture.openCamera();
        // If the future is already complete, thenRun runs the session setup at once on this
        // thread. Otherwise it runs on whichever thread completes the future.
        capture.cameraReadyFuture.thenRun(capture::createCameraPreviewSession);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Log.v(TAG, "Surface texture destroyed");
        Camera2Capture capture = Camera2Capture.getInstance();
        // The camera closes first and the threads stop in reverse of their start order.
        capture.closeCamera();
        capture.stopImageProcessingThread();
        capture.stopCaptureThread();
        capture.stopBackgroundThread();
        // Returning true lets TextureView release the texture itself after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
