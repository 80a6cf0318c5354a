// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate, int cameraOrientation, int frameOrientation);

    void stopCapture(IRCRTCResultCallback callback) throws InterruptedException;

    void dispose();
}
