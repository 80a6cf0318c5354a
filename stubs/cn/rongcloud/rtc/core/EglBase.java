// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public abstract class EglBase {
    public interface Context {
    }

    /**
     * Returns a context that holds no real EGL context; the library creates one.
     */
    public static EglBase create() {
        return new EglBase14();
    }

    public abstract Context getEglBaseContext();

    public abstract void detachCurrent();

    public abstract void release();
}
