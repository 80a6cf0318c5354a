/*
 * Describes a CDN playback stream for a room and forwards the app's mute and video settings to the
 * engine. The room id takes the user id's place and CDN_TAG the tag, and the CDN server becomes
 * the stream's uri. Mute and setVideoConfig first record the new values locally and then send them
 * to the engine with the caller's callback, so the getters show the request before the engine
 * answers. The highest, original-maximum and desired values are plain holders that other callers
 * set and read.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

public class RCRTCCDNInputStreamImpl extends RCInputStreamImpl implements RCRTCCDNInputStream {
    private static final String TAG = "RCRTCCDNInputStreamImpl";
    private static final String CDN_TAG = "RongCloudRTC_CDN";

    private final String cdnServer;
    private final RCRTCRoomType roomType;
    private final String roomId;
    private final boolean pullSafe;
    /**
     * These fields are volatile because setters and getters may run on different threads with no
     * lock held.
     */
    private volatile RCRTCVideoView videoView;
    private volatile RCRTCVideoResolution videoResolution;
    private volatile RCRTCVideoFps videoFps;
    private volatile RCRTCVideoResolution highestResolution;
    private volatile RCRTCVideoFps highestFPS;
    private volatile int originalMaximumWidth;
    private volatile int originalMaximumHeight;
    private volatile int desiredWidth;
    private volatile int desiredHeight;
    private volatile RCRTCVideoFps desiredFPS;
    /**
     * Read only by toString.
     */
    private volatile String currentPlaybackAddress;
    private volatile boolean mute;

    public RCRTCCDNInputStreamImpl(String cdnServer, RCRTCRoomType roomType, String roomId,
            RCRTCVideoResolution highestResolution, RCRTCVideoFps highestFPS, boolean pullSafe,
            int originalMaximumWidth, int originalMaximumHeight) {
        super(roomId, CDN_TAG, makeStreamId(roomId, CDN_TAG), RCRTCMediaType.VIDEO);
        this.cdnServer = cdnServer;
        this.roomType = roomType;
        this.roomId = roomId;
        this.highestResolution = highestResolution;
        this.highestFPS = highestFPS;
        this.pullSafe = pullSafe;
        this.originalMaximumWidth = originalMaximumWidth;
        this.originalMaximumHeight = originalMaximumHeight;
        setUri(cdnServer);
    }

    public String getCDNServer() {
        return cdnServer;
    }

    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Fixed at construction; no setter changes it.
     */
    public boolean isPull_safe() {
        return pullSafe;
    }

    @Override
    public RCRTCVideoResolution getVideoResolution() {
        return videoResolution;
    }

    @Override
    public RCRTCVideoFps getVideoFps() {
        return videoFps;
    }

    public void setStreamConfig(RCRTCVideoResolution resolution, RCRTCVideoFps fps) {
        this.videoResolution = resolution;
        this.videoFps = fps;
    }

    @Override
    public RCRTCVideoView getVideoView() {
        return videoView;
    }

    @Override
    public void setVideoView(RCRTCVideoView view) {
        this.videoView = view;
    }

    @Override
    public void mute(boolean isMute) {
        // Same as the two-argument form with no callback, so the caller hears nothing about the
        // result.
        mute(isMute, null);
    }

    @Override
    public void mute(boolean mute, IRCRTCResultCallback callback) {
        FinLog.d(TAG, "mute: " + mute + " , roomId: " + roomId);
        // The local flag is set before the message is sent and is not rolled back, so isMute
        // reports the requested state whatever the engine's result.
        setMute(mute);
        RTCEngineImpl.getInstance().sendMessage(5040, mute, callback);
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public void setVideoConfig(RCRTCVideoResolution resolution, RCRTCVideoFps fps, IRCRTCResultCallback callback) {
        // A missing resolution or frame rate fails the callback with a parameter error and changes
        // nothing; with no callback the call silently does nothing.
        if (resolution == null || fps == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        FinLog.d(TAG, "setVideoConfig: " + resolution + " , " + fps);
        // The desired values are recorded on every valid call, subscribed or not.
        setDesiredVideoResolution(resolution.getWidth(), resolution.getHeight(), fps);
        // While subscribed, the current resolution and frame rate stay as they were, so
        // getVideoResolution and getVideoFps keep the old config until setStreamConfig is called;
        // otherwise they take the new values at once.
        if (getSubscribeState() != RCRTCSubscribeState.SUBSCRIBED) {
            setStreamConfig(resolution, fps);
        }
        // Sends plain numbers: for a resolution of width 640 and height 480 at 15 fps, the message
        // carries 640, 480 and 15.
        RTCEngineImpl.getInstance().sendMessage(5043, resolution.getWidth(), resolution.getHeight(),
                fps.getFps(), callback);
    }

    public RCRTCVideoResolution getHighestResolution() {
        return highestResolution;
    }

    public void setHighestResolution(RCRTCVideoResolution highestResolution) {
        this.highestResolution = highestResolution;
    }

    public RCRTCVideoFps getHighestFPS() {
        return highestFPS;
    }

    public void setHighestFPS(RCRTCVideoFps highestFPS) {
        this.highestFPS = highestFPS;
    }

    public int getOriginalMaximumWidth() {
        return originalMaximumWidth;
    }

    public int getOriginalMaximumHeight() {
        return originalMaximumHeight;
    }

    /**
     * Width and height always change together.
     */
    public void setOriginalMaximum(int width, int height) {
        this.originalMaximumWidth = width;
        this.originalMaximumHeight = height;
    }

    public void setCurrentPlaybackAddress(String address) {
        this.currentPlaybackAddress = address;
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    public RCRTCVideoFps getDesiredFPS() {
        return desiredFPS;
    }

    public void setDesiredVideoResolution(int width, int height, RCRTCVideoFps fps) {
        this.desiredWidth = width;
        this.desiredHeight = height;
        this.desiredFPS = fps;
    }

    @Override
    public String toString() {
        return "RCRTCCDNInputStreamImpl{cdnServer='" + cdnServer + "', roomId='" + roomId
                + "', pullSafe=" + pullSafe + ", currentPlaybackAddress='" + currentPlaybackAddress
                + "', mute=" + mute + '}';
    }
}
