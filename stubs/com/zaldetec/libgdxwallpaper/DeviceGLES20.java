package com.zaldetec.libgdxwallpaper;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

/**
 * Stand-in for the device's GPU: shaders compile and programs link (the IntBuffer forms that
 * libGDX calls), and the driver answers a GL version. Every other call stays Robolectric's no-op.
 */
@Implements(GLES20.class)
public class DeviceGLES20 extends ShadowGLES20 {
    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(0, GLES20.GL_TRUE);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(0, GLES20.GL_TRUE);
    }

    @Implementation
    protected static String glGetString(int name) {
        return "OpenGL ES 2.0";
    }
}
