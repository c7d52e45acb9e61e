/*
 * Holds a single reading. newFrame writes it on whatever thread calls it, and it is read through
 * getBrightness. The field is volatile, so readers on other threads see the latest write.
 * resetValues puts it back to zero.
 */
package com.elderex.camera2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.TextureView;

/**
 * Preview brightness meter: the mean luminance of a small copy of the preview frame, divided by
 * the exposure (seconds) and ISO that made it, so the same scene reads the same at any setting.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";
    private static final int FRAME_SIZE = 32;

    private final TextureView mView;
    private volatile double mBrightness = 0;

    public BitmapUtils(TextureView view) {
        mView = view;
    }

    public void newFrame(double exposure, int iso) {
        // A 32x32 copy keeps each reading to 1024 pixels, whatever the preview's size.
        Bitmap frame = mView.getBitmap(FRAME_SIZE, FRAME_SIZE);
        int[] pixels = new int[FRAME_SIZE * FRAME_SIZE];
        frame.getPixels(pixels, 0, FRAME_SIZE, 0, 0, FRAME_SIZE, FRAME_SIZE);
        // Only the int copy is needed from here on, so the bitmap's pixels are freed at once.
        frame.recycle();

        // Rec. 601 luma, from 0 to 1
        double sum = 0;
        for (int pixel : pixels) {
            sum += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
        }
        double luminance = sum / pixels.length / 255.0;

        // Example: grey 166 at 0.0333 s and ISO 100 gives 166/255 ≈ 0.651 / 3.33 ≈ 0.195, close to
        // 50/255. That is the scene luminance that drew it.
        mBrightness = luminance / (exposure * iso);
        Log.v(TAG, "Luminance: " + luminance + " brightness: " + mBrightness);
    }

    public double getBrightness() {
        return mBrightness;
    }

    public void resetValues() {
        mBrightness = 0;
    }
}
