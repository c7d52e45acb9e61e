/*
 * Drives a single camera that is not front-facing through the Camera2 API for a React Native host.
 * The constructor picks the camera and reads its characteristics. openCamera then takes a
 * one-permit semaphore, which the device state callback gives back. createCameraPreviewSession
 * joins the preview surface and a JPEG ImageReader surface into one session and starts an
 * auto-exposure preview, whose results feed mPreviewInfo for a 100 ms timer. lockCamera waits for
 * focus, exposure and white balance to settle, stores that result and switches to a manual preview
 * built from it. captureHDR queues bursts of manual exposure and ISO stills that run only while a
 * locked result exists.
 */
package com.elderex.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * One instance is normally shared through createInstance and getInstance, but the public
 * constructor can also build others. Device, session, open and close callbacks, the burst callback
 * and the lock callback all run on mBackgroundHandler, which is passed at each of those calls.
 */
public class Camera2Capture {

    private static final String TAG = "Camera2Capture";

    private CameraDevice mCameraDevice;
    private final ThemedReactContext mContext;
    /**
     * Completed with true in onOpened; onDisconnected and onError replace it with a new incomplete
     * future, so callers waiting on the next open get a fresh one. It is only replaced in those
     * two callbacks.
     */
    public CompletableFuture<Boolean> cameraReadyFuture = new CompletableFuture<>();
    /**
     * Set once by chooseCamera to the first camera that is not front-facing, and stays null when
     * no camera qualifies.
     */
    private String mCameraId;
    private ImageReader mImageReader;
    private CameraCaptureSession mCaptureSession;
    /**
     * Assigned by createPreviewRequest and startPreviewLocked; lockCamera adds auto settings to
     * whichever builder was assigned last, and later sets the AE and AWB locks on it.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * True from the moment createCameraPreviewSession asks for a session until onConfigured,
     * onConfigureFailed or a CameraAccessException clears it.
     */
    private Boolean			mSessionOpening = false;

    /**
     * Looper thread for device and session callbacks, created and torn down only through
     * startBackgroundThread and stopBackgroundThread.
     */
    private HandlerThread   mBackgroundThread;
    private Handler         mBackgroundHandler;
    /**
     * prepareCapture hands mCaptureHandler to the ImageReader, so image-available callbacks for
     * HDR bursts run on this thread.
     */
    private HandlerThread mCaptureThread;
    private Handler mCaptureHandler;
    /**
     * The auto preview's repeating request delivers its capture results on this thread, which is
     * where mPreviewInfo gets written.
     */
    private HandlerThread   mImageProcessingThread;
    private Handler         mImageProcessingHandler;

    // Output surfaces
    private Surface mPreviewSurface;
    /**
     * The ImageReader's surface, replaced each time setupCaptureSurface runs, which is once per
     * openCamera call that gets past the early return.
     */
    private Surface mCaptureSurface;
    
    // Available characteristics
    private CameraCharacteristics mCharacteristics;

    /**
     * elapsedRealtime in milliseconds when lockCamera started waiting; hitTimeoutLocked measures
     * from here.
     */
    private long                    mCaptureTimer;
    /**
     * Non-null means the camera is locked: doCapture refuses to run without it and
     * startPreviewLocked uses its exposure time, frame duration and sensitivity.
     */
    private TotalCaptureResult      mLockedResult;
    /**
     * True when the lens reports no minimum focus distance or zero, meaning fixed focus;
     * lockCamera then skips the autofocus state check.
     */
    private boolean mNoAFRun = false;
    /**
     * openCamera takes the permit before asking the CameraManager and a state callback gives it
     * back, so closeCamera's acquire waits until a pending open has reported.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * True from the start of a burst until its last request completes, so captureHDR only queues
     * while a burst is running.
     */
    private boolean mIsCapturing = false;
    /**
     * Queue of HDR jobs, each a map with "exposures" and "listener"; doCapture takes them from the
     * front.
     */
    private List<HashMap<String, Object>> mCaptureListPending = new ArrayList<>();
    /**
     * Timer that feeds mPreviewInfo to the view every 100 ms; null while no preview processing
     * runs.
     */
    private Timer mPreviewProcessingLoop;
    /**
     * Keys are brightness, exposure (seconds), iso, fNumber and fLength. The preview callback
     * writes them and the preview timer reads them, each holding the map's lock.
     */
    public HashMap mPreviewInfo = new HashMap(); 
    /**
     * After this many milliseconds lockCamera locks even if focus, exposure or white balance have
     * not settled.
     */
    private final static long PRECAPTURE_TIMEOUT_MS = 1000;
    private static Camera2Capture ourInstance;

    public static Camera2Capture getInstance() {
        return ourInstance;
    }

    /**
     * Replaces any earlier shared instance without closing its camera or threads.
     */
    public static void createInstance(ThemedReactContext context) {
        ourInstance = new Camera2Capture(context);
    }

    /**
     * chooseCamera runs here, so mCameraId and mCharacteristics are already set or left null when
     * the constructor returns.
     */
    public Camera2Capture(ThemedReactContext context) {
        mContext = context;
        // pick the first camera that isn't front-facing
        chooseCamera();
    }

    /**
     * Compares by pixel count computed in long so large sizes cannot overflow int; for example
     * 4000x3000 (12,000,000) against 1920x1080 (2,073,600) gives a signum of 1.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Shared by every openCamera call; each callback releases the open/close permit first, since
     * openCamera leaves it held while the open is pending.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.v(TAG, "Camera opened");
            mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock onOpened");
            // Stored before the future completes, so code that waits on cameraReadyFuture sees the
            // device set.
            mCameraDevice = cameraDevice;

            cameraReadyFuture.complete(true);
        }

        // The preview timer is stopped and the reader closed along with the device, so a later
        // openCamera builds a new reader and starts from a null device.
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock onDisconnected");
            stopPreviewProcessing();
            cameraDevice.close();
            mImageReader.close();
            mCameraDevice = null;

            // make the future available again
            cameraReadyFuture = new CompletableFuture<>();
        }

        // Cleans up the same way as onDisconnected, then maps the error code to a message.
        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock onError");
            stopPreviewProcessing();
            cameraDevice.close();
            mImageReader.close();
            mCameraDevice = null;

            // make the future available again
            cameraReadyFuture = new CompletableFuture<>();

            // Codes not listed in the switch keep the default text.
            String errorText = "Unknown camera error";
            switch (i) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    errorText = "Camera device has encountered a fatal error, please try again.";
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    errorText = "Camera service has encountered a fatal error, please try again.";
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    errorText = "Camera is disabled, e.g. due to device policies.";
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    errorText = "Camera is already in use.";
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    errorText = "Max number of cameras are open, close previous cameras first.";
                    break;
            }

            Log.e(TAG, errorText);
            // Only device and service errors are thrown; disabled, in-use and too-many-cameras
            // errors are only logged.
            if (i == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE ||
                    i == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE) {
                throw new RuntimeException(errorText);
            }
        }
    };


    /**
     * Sorts candidates into three groups: right aspect ratio and at least the view size, right
     * ratio but smaller, and wrong ratio. Sizes over the max bounds are left out of all three.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight,
                                          int maxWidth, int maxHeight, Size aspectRatio)
    {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        List<Size> mismatch = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices)
        {
            // For example, with bounds of 2560x1080 a 3840x2160 option is dropped here.
            if (option.getWidth() > maxWidth || option.getHeight() > maxHeight)
            { continue; }

            // Make sure we get correct aspect ratio
            if (option.getHeight() == option.getWidth() * h / w)
            {
                if (option.getWidth() >= textureViewWidth &&
                        option.getHeight() >= textureViewHeight)
                {
                    bigEnough.add(option);
                }
                else { notBigEnough.add(option);}
            }
            else { mismatch.add(option); }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        CompareSizesByArea comparator = new CompareSizesByArea();
        // The smallest big-enough size keeps the buffer no larger than needed; otherwise the
        // largest smaller size, then the largest mismatched one.
        if (bigEnough.size() > 0)
        {
            return Collections.min(bigEnough, comparator);
        }
        else if (notBigEnough.size() > 0)
        {
            return Collections.max(notBigEnough, comparator);
        }
        else if (mismatch.size() > 0) { return Collections.max(mismatch, comparator); }
        else
        {
            // Reached only when every choice exceeds the bounds, so the first reported size is
            // returned even though it is over them.
            Log.e(TAG, "Couldn't find any suitable preview size, using " + choices[0].toString());
            return choices[0];
        }
    }


    /**
     * Builds the JPEG reader at the size chosen by getLargestSize, closing any earlier reader
     * first so its surface is not left open.
     */
    private void setupCaptureSurface() {
        Size largest = getLargestSize();
        Log.v(TAG, "Largest size: " + largest.toString());

        if (mImageReader != null)
        {
            mImageReader.close();
        }
        // Up to 10 JPEG images can be held at once before the reader stops taking new frames.
        mImageReader = ImageReader.newInstance(
                largest.getWidth(),
                largest.getHeight(),
                ImageFormat.JPEG,
                10
        );

        mCaptureSurface = mImageReader.getSurface();
	}

	/**
	 * Stored as is; closeCamera clears it, so it has to be set again before the next session is
	 * created.
	 */
	public void setPreviewSurface(Surface surface) {
		mPreviewSurface = surface;
	}

    /**
     * Takes the first camera ID whose facing is not front; the capability loop only logs and never
     * rejects a camera.
     */
    private void chooseCamera()
    {
        // Returns at once once an ID is set, so the camera is chosen only once per instance.
        if (mCameraId != null) { return; }
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            for (String id : manager.getCameraIdList())
            {
                mCharacteristics = manager.getCameraCharacteristics(id);

                Integer facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    // Cleared so that when every camera is front-facing, mCharacteristics ends as
                    // null instead of holding a front camera's data.
                    mCharacteristics = null;
                    continue;
                }

                int hardwareLevel = mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Log.v(TAG, "Capacity: INFO_SUPPORTED_HARDWARE_LEVEL ->" + hardwareLevel);
                int[] availableCapabilities =
                        mCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                for (int cap : availableCapabilities)
                {
                    if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_RAW ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS ->" + cap);
                    } else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING)
                    {
                        Log.v(TAG, "Capacity: REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING ->" + cap);
                    }
                }

                // The break makes the first qualifying camera win, and mCharacteristics keeps that
                // camera's values.
                mCameraId = id;
                Log.v(TAG, "Camera id: " + mCameraId);
                break;
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (NullPointerException e)
        {
            // Currently an NPE is thrown when the Camera2API is used but not supported on the
            // device this code runs.
            Log.e(TAG, "This device doesn't support Camera2 API.");
        }
    }

    /**
     * Treats the view as landscape by putting the longer side first. For a 1080x2220 view the
     * target is 2220x1080 at that aspect ratio, with candidates capped at 2560x1080.
     */
    public Size getPreviewSize(int width, int height) {
        StreamConfigurationMap map = mCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size imageSize = new Size(
            Math.max(width, height),
            Math.min(width, height)
        );

        // Candidates are the sizes the camera can stream to a SurfaceTexture.
        Size preSize = chooseOptimalSize(
                map.getOutputSizes(SurfaceTexture.class),
                Math.max(width, height),
                Math.min(width, height),
                2560,
                1080,
                imageSize
        );

        Log.v(TAG, "preview size: " + preSize);

        return preSize;
    }


    /**
     * Does nothing while a device is open. The reader is rebuilt before the permit is taken, so
     * every open attempt gets a fresh capture surface.
     */
    public void openCamera()
    {
        if (mCameraDevice != null) return;

        Log.v(TAG, "OPEN CAMERA");

        setupCaptureSurface();

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            // Wait up to 2.5 seconds for the open/close lock
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
            {
                // Thrown while the permit is still held by the earlier open, so no release is due
                // here.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Rechecked after waiting for the permit, which an earlier open may have held; if that
            // open succeeded, the permit goes back at once.
            if (mCameraDevice == null)
            {
                // The permit stays held until onOpened, onDisconnected or onError releases it.
                manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
            }
            else
            {
                mCameraOpenCloseLock.release();
            }
        } catch (CameraAccessException e)
        {
            // The open was refused, so no callback will give the permit back.
            mCameraOpenCloseLock.release();
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e)
        {
            // The permit was not taken when the wait was interrupted, so nothing is released.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Closes the session before the device, then the reader, under the permit so it cannot overlap
     * a pending open. The finally block gives the permit back even when the wait was interrupted.
     */
    public void closeCamera()
    {
        try
        {
            // Blocks with no timeout until any pending open has reported through mStateCallback.
            mCameraOpenCloseLock.acquire();
            Log.v(TAG, "Close camera");
            Log.v(TAG, "Acquire lock");
            if (mCaptureSession != null)
            {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null)
            {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null)
            {
                mImageReader.close();
                mImageReader = null;
            }
            // Only the reference is dropped; the Surface itself is not released here.
            if (mPreviewSurface != null) {
                mPreviewSurface = null;
            }
        } catch (InterruptedException e)
        {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        }
        finally
        {
            mCameraOpenCloseLock.release();
            Log.v(TAG, "Release lock");
        }
    }

    /**
     * Restarts the thread when one exists, so mBackgroundHandler always points at a live looper
     * after the call.
     */
    public void startBackgroundThread()
    {
        if (mBackgroundThread != null) { stopBackgroundThread(); }
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread()
    {
        if (mBackgroundThread == null) { return; }
        // quitSafely lets messages already due run, then join waits for the thread to end. If the
        // join is interrupted, the fields stay set.
        mBackgroundThread.quitSafely();
        try
        {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same restart pattern as the background thread; the thread carries the same name as the
     * background one.
     */
    public void startCaptureThread()
    {
        if (mCaptureThread != null) { stopCaptureThread(); }
        mCaptureThread = new HandlerThread("CameraBackground");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
    }

    public void stopCaptureThread()
    {
        if (mCaptureThread == null) { return; }
        // On an interrupted join the fields stay set, so a later start call tries to stop the same
        // thread again.
        mCaptureThread.quitSafely();
        try
        {
            mCaptureThread.join();
            mCaptureThread = null;
            mCaptureHandler = null;
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void startImageProcessingThread()
    {
        if (mImageProcessingThread != null) { stopImageProcessingThread(); }
        mImageProcessingThread = new HandlerThread("ImageProcessingBackground");
        mImageProcessingThread.start();
        mImageProcessingHandler = new Handler(mImageProcessingThread.getLooper());
    }

    /**
     * Also stops the preview timer, since its updates depend on results delivered on this thread.
     */
    public void stopImageProcessingThread()
    {
        if (mImageProcessingThread == null) { return; }
        mImageProcessingThread.quitSafely();
        if (mPreviewProcessingLoop != null) {
            stopPreviewProcessing();
        }
        try
        {   
            mImageProcessingThread.join();
            mImageProcessingThread = null;
            mImageProcessingHandler = null;
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True once onConfigured has stored a session; closeCamera sets it back to null.
     */
    public Boolean isSessionConfigured() {
        return (mCaptureSession != null);
    }

    /**
     * Needs an open device plus both surfaces: the preview surface from setPreviewSurface and the
     * capture surface from openCamera. A successful configure starts the auto preview at once.
     */
    public void createCameraPreviewSession()
    {
        // mSessionOpening blocks a second configure while one is pending; its end, kept, dropped or
        // failed, clears it.
        if (mCameraDevice == null || mSessionOpening)
        {
            return;
        }

        mSessionOpening = true;

        Log.v(TAG, "Configuring session");

        try
        {
            List<Surface> list = new ArrayList<Surface>();
            list.add(mPreviewSurface);
            list.add(mCaptureSurface);

            // Both outputs are registered now because the HDR still requests target the reader
            // surface and the preview surface together.
            mCameraDevice.createCaptureSession(
                    list,
                    new CameraCaptureSession.StateCallback()
                    {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession)
                        {
                            // The device was closed while configuring, so the new session is not
                            // stored and the preview is not started.
                            if (mCameraDevice == null)
                            {
                                mSessionOpening = false;
                                return;
                            }
                            Log.v(TAG, "CaptureSession configured");
                            mCaptureSession = cameraCaptureSession;
                            mSessionOpening = false;
                            startPreviewRequest();
                        }
                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
                        {
                            Log.e(TAG, "Session configuration failed");
                            mSessionOpening = false;
                        }
                    }, mBackgroundHandler);
        }
        catch (CameraAccessException e)
        {
            mSessionOpening = false;
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds a fully manual still with auto exposure off. The frame duration equals the exposure
     * time, so a 0.5 s exposure gives 500,000,000 ns for both. The preview surface is also a
     * target, so bracketed frames show on screen.
     */
    private CaptureRequest createCaptureRequest(long time, int iso) throws CameraAccessException {
        CaptureRequest.Builder builder = mCameraDevice
                .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        builder.addTarget(mCaptureSurface);       
        builder.addTarget(mPreviewSurface);  

        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, time);
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, time);
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);

        // Autofocus trigger idle keeps each bracketed frame from starting a new focus scan.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.JPEG_ORIENTATION, getCameraRotation());
        builder.set(CaptureRequest.JPEG_QUALITY, (byte)90);

        return builder.build();
    }

    /**
     * Queues the job. It starts now only when no burst is running; otherwise the running burst's
     * last completion picks it up. If doCapture returns early, for example with no lock, the job
     * waits for a later call.
     */
    public void captureHDR(ReadableArray exposures, ImageReader.OnImageAvailableListener listener) {
        HashMap<String, Object > params = new HashMap<>();
        params.put("exposures", exposures);
        params.put("listener", listener);
        mCaptureListPending.add(params);
        if (!mIsCapturing) doCapture();
    }

    /**
     * Turns one queued job into capture requests, one per exposure entry, each with seconds
     * converted to nanoseconds and the ISO passed as given.
     */
    private List<CaptureRequest> prepareCapture (HashMap<String, Object > params) throws CameraAccessException {
        
        ReadableArray exposures = (ReadableArray) params.get("exposures");
        List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
        
        ImageReader.OnImageAvailableListener listener = 
            (ImageReader.OnImageAvailableListener) params.get("listener");

        // Each job sets its own listener, replacing the previous job's, so this burst's JPEGs
        // reach this job's listener on the capture thread.
        mImageReader.setOnImageAvailableListener(listener, mCaptureHandler);

        // The sensitivity range is only logged; the requested ISO is not clamped to it.
        Range<Integer> rng = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE); 
        Log.v(TAG, "ISO Range:" + rng.toString());

        Log.v(TAG,"HARDWARE SUPPORT: " + mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        Log.v(TAG,"MAX ANALOG SENSITIVITY: " + mCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY));

        for (int i = 0; i < exposures.size(); i++)
        {
            ReadableMap map = exposures.getMap(i);
            // Seconds to nanoseconds, truncated: 1/60 s becomes 16,666,666 ns.
            long time = (long) (map.getDouble("exposure") * 1e9);
            int iso = map.getInt("iso");

            Log.v (TAG, "Real exposure: " + time);
            Log.v (TAG, "Real iso: " + iso);

            requests.add(createCaptureRequest(time, iso));
        }

        return requests;
    }

    /**
     * Runs the oldest queued job as one burst. The guard keeps bursts from overlapping and
     * requires a locked result. A CameraAccessException clears the busy flag so later calls can
     * try again.
     */
    private void doCapture()
    {
        try 
        {
            if (mIsCapturing || mContext == null || mCameraDevice == null ||
                mCaptureListPending.size() == 0 || mLockedResult == null)
            {
                return;
            }
            // Set before building the requests, so captureHDR calls made meanwhile only add to the
            // queue.
            mIsCapturing = true;

            Log.v(TAG, "doCapture");
            // remove(0) makes the queue first-in first-out.
            List<CaptureRequest> requests = prepareCapture(mCaptureListPending.remove(0));
            
            final int nbRequests = requests.size();

            // Counts completed results for this burst only. When the last one arrives, the camera
            // returns to the locked preview or starts the next queued job.
            final CameraCaptureSession.CaptureCallback burstCallback = new CameraCaptureSession.CaptureCallback() {
                private int mCounter = 0;
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result)
                {
                    Log.v (TAG, "Result Exposure: " + result.get(CaptureResult.SENSOR_EXPOSURE_TIME) +
                            "/" + request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
                    Log.v (TAG, "Result ISO: " + result.get(CaptureResult.SENSOR_SENSITIVITY) +
                            "/" + request.get(CaptureRequest.SENSOR_SENSITIVITY));
                    mCounter ++;
                    // With three exposures, the third completion clears mIsCapturing and moves on;
                    // the first two only log.
                    if (mCounter >= nbRequests)
                    {
                        mIsCapturing = false;
                        if (mCaptureListPending.size() == 0)
                        {
                            // back to preview   
                            startPreviewLocked();
                        }
                        else
                        {
                            // go to next capture
                            doCapture();
                        }
                    }
                }
            };
            
            // The repeating preview is stopped and the timer cancelled first, so preview frames do
            // not mix into the burst.
            mCaptureSession.stopRepeating();
            stopPreviewProcessing();
            mCaptureSession.captureBurst(requests, burstCallback, mBackgroundHandler);
        }
        catch (CameraAccessException e)
        {
            mIsCapturing = false;
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Auto-exposure preview to the preview surface only. The new builder replaces
     * mPreviewRequestBuilder, and AF_TRIGGER_CANCEL cancels any autofocus scan a previous lock
     * started.
     */
    private CaptureRequest createPreviewRequest() throws CameraAccessException {
        // Create the CaptureRequest
        mPreviewRequestBuilder = mCameraDevice
            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        mPreviewRequestBuilder.addTarget(mPreviewSurface);

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        return mPreviewRequestBuilder.build();
    }

    /**
     * Starts the unlocked auto preview; unlockCamera and a successful session configure both lead
     * here. Needs both a device and a configured session.
     */
    public void startPreviewRequest()
    {
        if (mCameraDevice == null || mCaptureSession == null)
        {
            return;
        }
        Log.v(TAG, "startPreviewRequest");
        try    
        {
            final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result)
                {
                    // Holds the map's lock so the timer task never reads it halfway through an
                    // update.
                    synchronized (mPreviewInfo) {
                        mPreviewInfo.put("brightness", Camera2View.getInstance().bitmapUtils.getBrightness());
                        if (result.get(CaptureResult.SENSOR_EXPOSURE_TIME)!=null) { 
                            // Nanoseconds to seconds stored as a Double; 33,333,333 ns becomes
                            // about 0.0333. The value is only written when present, so an older
                            // one can remain.
                            mPreviewInfo.put("exposure", result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e9);
                        }
                        // ISO, aperture and focal length are stored even when the result lacks
                        // them, which puts null values under those keys.
                        mPreviewInfo.put("iso", result.get(CaptureResult.SENSOR_SENSITIVITY));
                        mPreviewInfo.put("fNumber", result.get(CaptureResult.LENS_APERTURE));
                        mPreviewInfo.put("fLength", result.get(CaptureResult.LENS_FOCAL_LENGTH));
                    }
                }
            };
            // The timer starts before the repeating request, so its first runs may find no
            // exposure yet and skip.
            startPreviewProcessing();       
            mCaptureSession.setRepeatingRequest(
                createPreviewRequest(), previewCallback, mImageProcessingHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any running timer and resets the view's values. A task then runs at once and every
     * 100 ms, passing the latest exposure and ISO only when both keys exist.
     */
    public void startPreviewProcessing() {
        Log.v(TAG, "startPreviewProcessing");

        if (mPreviewProcessingLoop != null) {
            stopPreviewProcessing();
        }

        Camera2View.getInstance().bitmapUtils.resetValues();

        mPreviewProcessingLoop = new Timer();

        mPreviewProcessingLoop.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run(){
                try {
                    synchronized (mPreviewInfo) {
                        if (mPreviewInfo.containsKey("exposure") && mPreviewInfo.containsKey("iso")) {
                           // The casts match what the preview callback stores: a Double exposure
                           // and an Integer ISO.
                           Camera2View.getInstance().bitmapUtils.newFrame(
                                (Double) mPreviewInfo.get("exposure"),
                                (Integer) mPreviewInfo.get("iso")
                            );
                        }
                    }
                } catch (Exception e) {
                    // Catching here keeps one failing run from ending the Timer thread, so later
                    // runs still happen.
                    e.printStackTrace();
                }

            }
        }, 0, 100);
    }

    /**
     * Timer.cancel lets a run already in progress finish but schedules no more; clearing the field
     * lets startPreviewProcessing start a new one.
     */
    public void stopPreviewProcessing() {
        Log.v(TAG, "stopPreviewProcessing");
        
        if (mPreviewProcessingLoop == null) {
            return;
        }
        mPreviewProcessingLoop.cancel();
        mPreviewProcessingLoop = null;
    }

    /**
     * Falls back to the auto preview when nothing is locked. Otherwise it repeats a manual preview
     * with auto exposure off, using the locked exposure, frame duration and sensitivity. There is
     * no callback, so mPreviewInfo is not updated in this mode.
     */
    private void startPreviewLocked()
    {
        if (mLockedResult == null)
        {
            Log.v(TAG, "Camera is not locked, can't start previewLocked");
            startPreviewRequest();
            return;
        }

        try
        {
            Log.v(TAG, "StartCameraPreviewLocked");
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            Log.v(TAG, "Locked iso: " + mLockedResult.get(CaptureResult.SENSOR_SENSITIVITY));
            Log.v(TAG, "Locked shutter_speed: " + mLockedResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mLockedResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, mLockedResult.get(CaptureResult.SENSOR_FRAME_DURATION));
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mLockedResult.get(CaptureResult.SENSOR_SENSITIVITY));
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

            mCaptureSession.setRepeatingRequest(
                    mPreviewRequestBuilder.build(), null, null);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Null-safe membership test for the capability arrays, which can be missing on some devices.
     */
    private static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, with the timer started at 5000 ms and now at 6001 ms, 1001 > 1000 gives true.
     */
    private boolean hitTimeoutLocked() {
        return (SystemClock.elapsedRealtime() - mCaptureTimer) > PRECAPTURE_TIMEOUT_MS;
    }

    /**
     * Sets auto control on the builder. The autofocus trigger START is part of a repeating
     * request, so it goes out with every repeated frame until lockCamera sets it to idle.
     */
    private void setupAutoSettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        // If there is no auto focus and the lens is fixed-focus, we can skip the pre-capture sequence.
        Float minFocusDist = mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A null or zero minimum focus distance is treated as fixed focus, so no AF mode or
        // trigger is set and lockCamera skips the focus check.
        mNoAFRun = (minFocusDist == null || minFocusDist == 0);

        if (!mNoAFRun)
        {   
            // Use continuous-picture autofocus if available, otherwise plain auto focus.
            int[] availableAfModes = mCharacteristics.get(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (contains(availableAfModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CameraMetadata.CONTROL_AF_MODE_AUTO);
            }
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START);
        }

        // Turn auto exposure on.
        builder.set(CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_MODE_ON);

        // If there is an auto-magical white balance control mode available, use it.
        int[] availableAwbModes = mCharacteristics.get(
            CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (contains(availableAwbModes, CameraMetadata.CONTROL_AWB_MODE_AUTO)) {
            // Allow AWB to run auto-magically if this device supports this
            builder.set(CaptureRequest.CONTROL_AWB_MODE,
                CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * LEGACY devices skip the AE and AWB state check in lockCamera.
     */
    private boolean isLegacyLocked() {
        return mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    /**
     * Runs the auto settings as a repeating request and checks each result until focus, exposure
     * and white balance have settled, or the timeout passes. It then stores that result, sends one
     * capture with AE and AWB locked, resolves the promise and switches to the manual locked
     * preview. The promise is rejected when the repeating request can't be set up or the lock
     * can't be applied.
     */
    public void lockCamera(Promise promise)
    {
        try {
            // Checks every repeating result until the lock condition holds; results keep arriving
            // until stopRepeating takes effect.
            CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {

                // Kept per lockCamera call, so the promise is resolved or rejected at most once
                // and extra results are ignored.
                private Boolean isLocked = false;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {

                    boolean canBeLocked = true;

                    Log.v(TAG, "CONTROL_AF_STATE: " + result.get(CaptureResult.CONTROL_AF_STATE));
                    Log.v(TAG, "CONTROL_AE_STATE: " + result.get(CaptureResult.CONTROL_AE_STATE));
                    Log.v(TAG, "CONTROL_AWB_STATE: " + result.get(CaptureResult.CONTROL_AWB_STATE));
                    Log.v(TAG, "LOCKED: " + isLocked);
                    Log.v(TAG, "-------------------------------");

                    if (isLocked) return;

                    if (!mNoAFRun) {
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        // A missing focus state returns before the timeout check, so such frames
                        // can never force the lock.
                        if (afState == null) {
                            return;
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            // All good, ready to capture
                        } else {
                            canBeLocked = false;
                        }
                    }

                    if (!isLegacyLocked()) {
                        // Determine if we should capture now.
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);

                        // Missing AE or AWB state also returns early and waits for the next
                        // result.
                        if (aeState == null || awbState == null) {
                            return;
                        } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED &&
                            awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED) {
                            // About good
                        } else {
                            canBeLocked = false;
                        }
                    }

                    // Only the timeout turns a not-settled result into a lock, and only when a
                    // state value was present.
                    if (!canBeLocked && hitTimeoutLocked()) {
                        Log.w(TAG, "Timed out waiting for pre-capture sequence to complete.");
                        canBeLocked = true;
                    }

                    if (canBeLocked && !isLocked) {
                        Log.v(TAG, "--------->>>>>>> Camera LOCKED <<<<<<<<<<-------------");
                        isLocked = true;

                        try {
                            // store locked information
                            mLockedResult = result;

                            mCaptureSession.stopRepeating();
                            stopPreviewProcessing();

                            // Lock exposure and white balance
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

                            mCaptureSession.capture(
                                    mPreviewRequestBuilder.build(), null, null);

                            // Resolved before the manual preview starts, so the caller learns of
                            // the lock even if that switch fails.
                            promise.resolve(true);

                            // Start new preview locked
                            startPreviewLocked();
                        } catch (Exception e) {
                            promise.reject(e);
                        }
                    }
                }
            };

            // Adds auto settings to the current builder, then starts the timeout clock before the
            // repeating request so the first result is measured from here.
            setupAutoSettings(mPreviewRequestBuilder);
            startTimerLocked();
            mCaptureSession.setRepeatingRequest(
                    mPreviewRequestBuilder.build(), previewCallback, mBackgroundHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * Marks when the lock wait began.
     */
    private void startTimerLocked()
    {
        mCaptureTimer = SystemClock.elapsedRealtime();
    }

    /**
     * Dropping the lock makes doCapture refuse new bursts. The auto preview then restarts, and the
     * promise resolves even if no session exists.
     */
    public void unlockCamera(Promise promise)
    {
        Log.v(TAG, "--------->>>>>>> Camera UNLOCKED <<<<<<<<<<-------------");
        mLockedResult = null;
        startPreviewRequest();
        promise.resolve(true);
    }

    /**
     * Nanoseconds to seconds: a lower bound of 100,000 ns becomes 0.0001.
     */
    public WritableNativeMap getExposureTimeBoundaries()
    {
        Range<Long> range = mCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        WritableNativeMap boundaries = new WritableNativeMap();

        boundaries.putDouble("min", range.getLower() / 1000000000.0);
        boundaries.putDouble("max", range.getUpper() / 1000000000.0);

        return boundaries;
    }

    /**
     * Reports the sensor's sensitivity range as given by the characteristics.
     */
    public WritableNativeMap getISOBoundaries()
    {
        Range<Integer> range = mCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        WritableNativeMap boundaries = new WritableNativeMap();

        boundaries.putInt("min", range.getLower());
        boundaries.putInt("max", range.getUpper());

        return boundaries;
    }

    /**
     * Sensor orientation minus display rotation, kept within 0 to 359. For sensor 90 with the
     * display at ROTATION_270: (90 - 270 + 360) % 360 = 180.
     */
    public Integer getCameraRotation() {
        WindowManager window = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = window.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Adding 360 before the modulo keeps the result non-negative when the display rotation is
        // larger than the sensor orientation.
        return (getSensorOrientation() - degrees + 360) % 360;
    }

    public int getSensorOrientation() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * Returns the first aperture the lens lists.
     */
    public double getFNumber () {
        return mCharacteristics.get(
            CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)[0];
    }

    /**
     * Picks the JPEG capture size: an exact 2108x1536 or 2048x1536 when offered, in reported
     * order; otherwise the largest size with both sides at most 3500 and ratio strictly between
     * 1.2 and 1.8; otherwise 1920x1080.
     */
    public Size getLargestSize() {
        StreamConfigurationMap map = mCharacteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        
        // Logs every JPEG size with its width-to-height ratio.
        for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            Log.v(TAG, size.toString() + " (" + 
                ((size.getWidth() * 1.0) / (size.getHeight() * 1.0)) + ")");
        }

        List<Size> list = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
        Optional<Size> result = list.stream().filter(
            // Prefer 2108x1536 or 2048x1536 when offered
            s -> ((s.getWidth() == 2108) || (s.getWidth() == 2048)) && (s.getHeight() == 1536)
        ).findFirst();

        if (result.isPresent()) {
            return result.get();
        }

        // For example, 4000x3000 fails the 3500 bound, 2560x1080 fails the ratio at about 2.37,
        // and 3264x2448 at about 1.33 passes and beats 1920x1080 on area.
        return list.stream().filter(s -> {
            double ratio = s.getWidth() * 1.0 / s.getHeight();
            return s.getWidth() <= 3500
            && s.getHeight() <= 3500
            && (ratio < 1.8)
            && (ratio > 1.2);
        }).max(new CompareSizesByArea()).orElse(new Size(1920, 1080));
    }
}
