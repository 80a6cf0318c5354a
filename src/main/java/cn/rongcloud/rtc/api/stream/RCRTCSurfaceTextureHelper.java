/*
 * Runs GL work for a SurfaceTexture on a dedicated HandlerThread: create starts the thread and
 * blocks until setUp has built a pbuffer-backed EGL context and an external OES texture there.
 * Producers draw into getSurfaceTexture; each available frame triggers deliverFrame on the same
 * thread, which latches the image and passes texture id, size, transform and timestamp to the
 * current sink. startListening and stopListening swap the sink, dispose tears down texture, EGL
 * objects and thread, and invoke is the blocking bridge for cross-thread setup and teardown.
 */
package cn.rongcloud.rtc.api.stream;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Owns a thread with its own EGL context, an OES texture and a SurfaceTexture on it. Each frame
 * drawn into the surface is latched on that thread and handed to the listening sink.
 */
public class RCRTCSurfaceTextureHelper {
    private static final String TAG = "RCRTCSurfaceTextureHelper";

    public interface Sink {
        /**
         * Called on the helper thread with the helper's context current; the texture stays owned
         * by the helper, and deliverFrame always passes rotation 0.
         */
        void onTexture(int textureId, int width, int height, float[] transformMatrix, int rotation, long timestampNs);
    }

    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Reused buffer for getTransformMatrix; the sink gets a clone, so a later frame cannot change
     * a matrix the sink kept.
     */
    private final float[] transformMatrix = new float[16];
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int oesTextureId;
    private SurfaceTexture surfaceTexture;
    /**
     * Volatile because stopListening clears it from the calling thread while deliverFrame reads it
     * on the helper thread.
     */
    private volatile Sink listener;
    /**
     * Set by setTextureSize from any thread and only reported to the sink; the buffer size itself
     * goes to the SurfaceTexture.
     */
    private volatile int textureWidth;
    private volatile int textureHeight;
    /**
     * Read and written only on the helper thread; it makes dispose run its teardown once and makes
     * late frame callbacks return early.
     */
    private boolean disposed;

    /**
     * Blocks the caller until setUp has finished on the new thread, so the surface texture exists
     * when create returns.
     */
    public static RCRTCSurfaceTextureHelper create(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        final RCRTCSurfaceTextureHelper helper = new RCRTCSurfaceTextureHelper(thread);
        invoke(helper.handler, new Callable<Void>() {
            @Override
            public Void call() {
                helper.setUp();
                return null;
            }
        });
        return helper;
    }

    private RCRTCSurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        // getLooper waits until the started thread has prepared its looper, which is why create
        // starts the thread first.
        this.handler = new Handler(thread.getLooper());
    }

    private void setUp() {
        try {
            // Everything from here runs on the helper thread: the context made current below is
            // bound to it, and the texture and frame callbacks rely on that.
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new IllegalStateException("no EGL display");
            }
            // The only surface needed is a 1x1 pbuffer to make the context current; frames arrive
            // through the OES texture, not through this surface.
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one matching config; numConfigs reports how many matched, and zero
            // counts as failure.
            if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
                throw new IllegalStateException("no EGL config");
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // Failure of any of these three steps is treated alike and unwinds through the catch
            // below.
            if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new IllegalStateException("cannot make EGL context current");
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            oesTextureId = textures[0];
            // External OES textures accept only linear or nearest filtering and clamp-to-edge
            // wrapping, which is what is set here.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            FinLog.e(TAG, "EGL setup failed: " + e.getMessage());
            releaseEgl();
        }
        surfaceTexture = new SurfaceTexture(oesTextureId);
        // Passing handler makes the frame callback run on the helper thread, where the context is
        // current and updateTexImage may be called.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                deliverFrame();
            }
        }, handler);
    }

    private void deliverFrame() {
        // A frame callback queued before dispose can still run afterwards, so it must check
        // disposed before touching the released texture.
        if (disposed || surfaceTexture == null) {
            return;
        }
        try {
            // Called for every available frame, even with no sink, so the producer's buffer is
            // consumed and further frames keep arriving.
            surfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "updateTexImage failed: " + e.getMessage());
        }
        // The volatile is read once into a local, so a concurrent stopListening cannot null it
        // between the check and the call.
        Sink sink = listener;
        if (sink == null) {
            return;
        }
        surfaceTexture.getTransformMatrix(transformMatrix);
        // Rotation is passed as 0, and the size is the one last given to setTextureSize, not read
        // from the frame.
        sink.onTexture(oesTextureId, textureWidth, textureHeight, transformMatrix.clone(), 0, surfaceTexture.getTimestamp());
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Stores the size for frame reports and, once the SurfaceTexture exists, makes it the
     * producer's default buffer size.
     */
    public void setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * Posts rather than blocks, so frames already queued on the helper thread run before the new
     * sink is in place.
     */
    public void startListening(final Sink sink) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener = sink;
            }
        });
    }

    /**
     * Blocks until the helper thread has dropped the sink, so no frame reaches it afterwards.
     */
    public void stopListening() {
        // Cleared at once so frames running now stop reading it, then again on the thread so that,
        // once this returns, no deliverFrame still holds the old sink.
        listener = null;
        invoke(handler, new Callable<Void>() {
            @Override
            public Void call() {
                listener = null;
                return null;
            }
        });
    }

    /**
     * Blocks until teardown has run on the helper thread, then lets the looper finish queued
     * messages and stop; a later call does nothing once disposed is set or the thread no longer
     * accepts posts.
     */
    public void dispose() {
        invoke(handler, new Callable<Void>() {
            @Override
            public Void call() {
                if (disposed) {
                    return null;
                }
                disposed = true;
                listener = null;
                // The SurfaceTexture is released first, while the GL context is still current,
                // then the EGL objects.
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                releaseEgl();
                return null;
            }
        });
        // quitSafely lets already queued messages, such as pending frame callbacks, run first;
        // deliverFrame ignores them through disposed.
        thread.quitSafely();
    }

    /**
     * Undoes setUp in reverse order: texture, unbinding, surface, context, display. It works from
     * whatever partial state setUp reached, since each object is checked against its NO_ value.
     */
    private void releaseEgl() {
        try {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // Deleting the texture needs a current context, so it happens before the context
                // is unbound.
                if (oesTextureId != 0 && eglContext != EGL14.EGL_NO_CONTEXT) {
                    GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                }
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eglSurface);
                }
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                }
                EGL14.eglTerminate(eglDisplay);
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            FinLog.e(TAG, "EGL release failed: " + e.getMessage());
        }
        // Resets the fields even when release threw, so a second call finds nothing to release.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        oesTextureId = 0;
    }

    /**
     * Runs the task on the handler's thread and waits for it; runs it directly when already there.
     */
    private static <T> T invoke(Handler handler, final Callable<T> task) {
        // Running inline on the helper thread avoids a deadlock: posting to that thread and
        // waiting from it would never finish.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                // On this path any exception, checked or not, reaches the caller wrapped in a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        // One-slot arrays let the Runnable hand back a result and an error; the latch's countDown
        // and await order those writes before the reads below.
        final Object[] result = new Object[1];
        final RuntimeException[] error = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        // countDown sits in finally, so the waiting caller is released even when the task throws.
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Exception e) {
                    error[0] = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                } finally {
                    done.countDown();
                }
            }
        });
        // post returns false once the looper is quitting, as after dispose; the task then never
        // runs and the caller gets null.
        if (!posted) {
            return null;
        }
        boolean interrupted = false;
        // Keeps waiting through interrupts, since returning early would let the caller race the
        // task; the interrupt flag is restored afterwards.
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Rethrows the task's failure on the caller's thread, so setup and teardown errors reach
        // whoever called.
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
