/*
 * Declares the engine's public surface. It covers setup and teardown, listener registration,
 * joining and leaving the main room and other rooms, live-stream subscription, echo tests, default
 * and created streams, the effect manager, speaker switching and the EGL contexts. getInstance
 * always returns the RTCEngineImpl singleton. RongRTCExtensionModule feeds the same object with IM
 * login, connection and room-message events.
 */
package cn.rongcloud.rtc.api;

import android.content.Context;
import android.opengl.EGLContext;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCScreenShareOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * Public entry point of the RTC engine. The single instance is the engine implementation.
 */
public abstract class RCRTCEngine {

    public static RCRTCEngine getInstance() {
        return RTCEngineImpl.getInstance();
    }

    public abstract void init(Context context, RCRTCConfig config);

    public abstract void unInit();

    public abstract void setMediaServerUrl(String url);

    public abstract void registerEventListener(IRCRTCEngineEventListener eventListener);

    public abstract void unregisterEventListener();

    /**
     * The listener type is the one RTCStatusReportManager calls with each StatusReport.
     */
    public abstract void registerStatusReportListener(IRCRTCStatusReportListener statusReportListener);

    public abstract void unregisterStatusReportListener();

    /**
     * The joinRoom overloads differ only in how the room is described. An RCRTCRoomConfig built
     * without calling any setters carries MEETING and BROADCASTER.
     */
    public abstract void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callback);

    public abstract void joinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<RCRTCRoom> callback);

    public abstract void joinRoom(String roomId, RCRTCRoomConfig roomConfig, IRCRTCResultDataCallback<RCRTCRoom> callback);

    public abstract void leaveRoom(IRCRTCResultCallback callback);

    public abstract RCRTCRoom getRoom();

    public abstract void joinOtherRoom(String otherRoomId, IRCRTCResultDataCallback<RCRTCOtherRoom> callback);

    public abstract void leaveOtherRoom(String otherRoomId, boolean isDestroy, IRCRTCResultCallback callback);

    /**
     * Results arrive through RCRTCLiveCallback, which reports success or failure and also hands
     * over the received audio and video input streams.
     */
    public abstract void subscribeLiveStream(String liveStreamUrl, RCRTCAVStreamType streamLiveType, RCRTCLiveCallback liveCallback);

    public abstract void unsubscribeLiveStream(String liveStreamUrl, IRCRTCResultCallback callback);

    public abstract void startEchoTest(int testType);

    public abstract void stopEchoTest();

    public abstract RCRTCMicOutputStream getDefaultAudioStream();

    public abstract RCRTCCameraOutputStream getDefaultVideoStream();

    public abstract RCRTCScreenShareOutputStream getScreenShareVideoStream();

    /**
     * Both creation methods take a tag. On the remote side, RCRTCRemoteUser.getStream finds a
     * stream by a tag together with a media type.
     */
    public abstract RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig videoStreamConfig);

    public abstract RCRTCFileVideoOutputStream createFileVideoOutputStream(
            String path, boolean loop, boolean mute, String tag, RCRTCVideoStreamConfig videoStreamConfig);

    public abstract IAudioEffectManager getAudioEffectManager();

    public abstract void enableSpeaker(boolean enable);

    public abstract EGLContext getEglContext();

    public abstract EglBase.Context getEglBaseContext();
}
