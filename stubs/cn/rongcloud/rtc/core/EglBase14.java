// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.opengl.EGLContext;

public class EglBase14 extends EglBase {
    public static class Context implements EglBase.Context {
        private final EGLContext eglContext;

        Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        public EGLContext getEglContext() {
            return eglContext;
        }
    }

    /**
     * Wraps a null EGLContext; the library's holds a live one.
     */
    private Context context = new Context(null);

    @Override
    public Context getEglBaseContext() {
        return context;
    }

    @Override
    public void detachCurrent() {
    }

    @Override
    public void release() {
        context = null;
    }
}
