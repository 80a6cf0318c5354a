/*
 * Abstract contract for a camera beauty filter: init and unInit bracket its use with a Context,
 * start and stop switch it, and processFrame receives each frame together with its pixel layout
 * and camera side.
 */
package cn.rongcloud.rtc.plugin;

import android.content.Context;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/**
 * Optional beauty filter for camera frames, loaded by {@link PluginUtils}. processFrame works on
 * the frame in place.
 */
public abstract class FaceBeautifierPlugin {

    public enum FrameType {
        RGB,
        NV21
    }

    public abstract void init(Context context);

    public abstract void unInit();

    public abstract void start();

    public abstract void stop();

    /**
     * @param isFrontCamera 1 for the front camera, 0 otherwise
     */
    public abstract void processFrame(RCRTCVideoFrame frame, FrameType type, int isFrontCamera);
}
