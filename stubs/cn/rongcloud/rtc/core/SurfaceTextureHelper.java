// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with an OES texture and a SurfaceTexture on it: each frame drawn into the surface (by
 * the camera) is latched on that thread and handed to the listener with its transform matrix.
 */
public class SurfaceTextureHelper {
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
    }

    private final HandlerThread thread;
    private final Handler handler;
    private final int oesTextureId;
    private SurfaceTexture surfaceTexture;
    private volatile OnTextureFrameAvailableListener listener;

    /**
     * The shared context is ignored and no EGL context is made; WebRTC's create makes one sharing
     * it.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTextureId = textures[0];
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                deliverFrame(texture);
            }
        }, handler);
    }

    private void deliverFrame(SurfaceTexture texture) {
        synchronized (this) {
            if (texture != surfaceTexture) {
                return;
            }
            texture.updateTexImage();
        }
        OnTextureFrameAvailableListener current = listener;
        if (current != null) {
            float[] matrix = new float[16];
            texture.getTransformMatrix(matrix);
            current.onTextureFrameAvailable(oesTextureId, matrix, texture.getTimestamp());
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public synchronized void setTextureSize(int width, int height) {
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * Replaces any listener; WebRTC's startListening throws IllegalStateException when one is
     * already set.
     */
    public void startListening(OnTextureFrameAvailableListener listener) {
        this.listener = listener;
    }

    public void stopListening() {
        listener = null;
    }

    /**
     * Posts the release and returns at once, while WebRTC's dispose blocks until the helper thread
     * has run it.
     */
    public void dispose() {
        listener = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SurfaceTextureHelper.this) {
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                        surfaceTexture = null;
                        GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                    }
                }
                thread.quitSafely();
            }
        });
    }
}
