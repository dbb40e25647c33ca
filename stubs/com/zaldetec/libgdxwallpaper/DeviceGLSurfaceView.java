package com.zaldetec.libgdxwallpaper;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the device's GL surface: the view never hands a surface to its own GL thread, which
 * would spin on EGL. Phone plays that thread by calling libGDX's renderer callbacks.
 */
@Implements(GLSurfaceView.class)
public class DeviceGLSurfaceView extends ShadowGLSurfaceView {
    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }
}
