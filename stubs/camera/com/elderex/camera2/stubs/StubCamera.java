// Stand-in camera's description, installed with ShadowCameraManager.addCamera by the example and
// the tests: a back-facing FULL camera with manual sensor control.
package com.elderex.camera2.stubs;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

public final class StubCamera {

    private static final int HAL_FORMAT_BLOB = 0x21;
    private static final int HAL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;

    private StubCamera() {
    }

    /** The stand-in camera's characteristics; a caller may change keys with set before adding it. */
    public static CameraCharacteristics characteristics() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        set(characteristics, CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        set(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        set(characteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        set(characteristics, CameraCharacteristics.SENSOR_ORIENTATION, 90);
        set(characteristics, CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        set(characteristics, CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(100000L, 1000000000L));
        set(characteristics, CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {1.8f});
        set(characteristics, CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.3f});
        set(characteristics, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        set(characteristics, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        set(characteristics, CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                new int[] {CameraCharacteristics.CONTROL_AWB_MODE_AUTO});
        set(characteristics, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(
                new Size(4032, 3024), new Size(2048, 1536), new Size(1920, 1080),
                new Size(1280, 720), new Size(640, 480)));
        // Any key not set above reads as null, whereas a real FULL-level camera also reports keys
        // such as the active array size.
        return characteristics;
    }

    /**
     * A real CameraCharacteristics has no setter and is read-only; values go in only through
     * Robolectric's shadow.
     */
    public static <T> void set(CameraCharacteristics characteristics, CameraCharacteristics.Key<T> key,
            T value) {
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(key, value);
    }

    /** Offers the same sizes for JPEG and SurfaceTexture output, in the order given. */
    public static StreamConfigurationMap streamMap(Size... sizes) {
        int formats = 2;
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length * formats];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[sizes.length * formats];
        for (int i = 0; i < sizes.length; i++) {
            int w = sizes[i].getWidth();
            int h = sizes[i].getHeight();
            configurations[i] = new StreamConfiguration(HAL_FORMAT_BLOB, w, h, false);
            configurations[sizes.length + i] =
                    new StreamConfiguration(HAL_FORMAT_IMPLEMENTATION_DEFINED, w, h, false);
            durations[i] = new StreamConfigurationDuration(HAL_FORMAT_BLOB, w, h, 33333333L);
            durations[sizes.length + i] =
                    new StreamConfigurationDuration(HAL_FORMAT_IMPLEMENTATION_DEFINED, w, h, 33333333L);
        }
        return new StreamConfigurationMap(configurations, durations, durations,
                null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false);
    }

    /**
     * A real CameraManager offers no way to add a camera; this registers one only with
     * Robolectric's ShadowCameraManager.
     */
    public static void install(String id, CameraCharacteristics characteristics) {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ((ShadowCameraManager) Shadow.extract(manager)).addCamera(id, characteristics);
    }
}
