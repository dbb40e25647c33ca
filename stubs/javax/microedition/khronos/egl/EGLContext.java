package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's EGL (there is no GPU here): getEGL() answers every call with success
 * and one matching config, so libGDX's check for OpenGL ES 2.0 passes. Replaces android-all's
 * class on the test class path, whose native EGL cannot load on the JVM.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    ((int[]) args[4])[0] = 1;
                }
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) EGL10.EGL_SUCCESS : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract javax.microedition.khronos.opengles.GL getGL();
}
