// Stand-in for the renderer: a shadow of TextureView whose getBitmap fills the bitmap with the grey
// level that the camera stand-in last drew on the view's SurfaceTexture. Registered for every
// Robolectric run in src/test/resources/robolectric.properties.
package com.elderex.camera2.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

/**
 * Fills the bitmap with one flat grey instead of copying the texture's frame, as TextureView does.
 */
@Implements(TextureView.class)
public class ShadowRendererTextureView extends ShadowTextureView {

    @RealObject private TextureView mView;

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        SurfaceTexture texture = mView.getSurfaceTexture();
        Integer grey = texture == null ? null : ShadowCameraSession.greyLevel(texture);
        if (grey != null) {
            bitmap.eraseColor(Color.rgb(grey, grey, grey));
        }
        return bitmap;
    }
}
