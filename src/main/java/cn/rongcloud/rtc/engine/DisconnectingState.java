/*
 * State for leaving a room. Entering it closes the WebRTC peer connection, and the next message
 * decides what follows. Two codes release every engine resource and move to the uninitialized
 * state, one code is deferred while the state stays put, and any other code is deferred before the
 * engine drops back to idle. The release frees the listeners, the receiver, the streams, the core
 * and the EGL objects held by the engine and the uninitialized state, and nulls each field.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.imlib.ModuleManager;

/**
 * 状态：退出房间时，资源的清理工作
 */

public class DisconnectingState extends AbstractBaseState {
    private static final String TAG = "DisconnectingState";

    public DisconnectingState(RTCEngineImpl engine){
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void enter() {
        super.enter();
        // Runs on entry, before any message is handled; the core may already be null if an earlier
        // release cleared it.
        closePeerConnection();
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        switch (msg.what) {
            case 1011:
            case 10000:
                unInit();
                // Resources are released before the transition, so the uninitialized state is
                // entered with its fields already reset.
                transitionTo(mEngine.mUnInitState);
                break;
            case 1010:
                mEngine.deferMessage(msg);
                break;
            default:
                mEngine.deferMessage(msg);
                // The message is handed to deferMessage first, then the engine moves to idle
                // instead of handling it here.
                transitionTo(mEngine.mIdleState);
                break;
        }
        // Every code returns true, so this state never reports a message as unhandled.
        return true;
    }


    private void closePeerConnection() {
        IWebRTCCore core = mEngine.mRTCCore;
        if (core != null) {
            core.closePeerConnection();
        }
    }


    /**
     * 释放引擎资源
     */
    private void unInit() {
        ReportUtil.libTask(ReportUtil.TAG.RELEASERTCENGINE, "", "");
        mEngine.unInitFaceBeautyPlugin();
        mEngine.unInitVoiceBeautyPlugin();
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "unInitPlugins");
        
        UnInitState mUnInitState = mEngine.mUnInitState;
        // Each field below is nulled right after it is removed or released, so a second release
        // skips it through its null check.
        mUnInitState.mCallInited = false;
        if (mUnInitState.mMessageRouter != null) {
            ModuleManager.removeMessageRouter(mUnInitState.mMessageRouter);
            mUnInitState.mMessageRouter = null;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "removeMessageRouter");
        if (mUnInitState.signalEventListener != null) {
            SignalManager.getInstance().setRTCRoomEventListener(null);
            mUnInitState.signalEventListener = null;
        }
        if (mUnInitState.networkConnectChangedReceiver != null && mEngine.mContext != null) {
            // unregisterReceiver throws when the receiver is not registered; catching the
            // exception lets the rest of the teardown continue.
            try {
                mEngine.mContext.unregisterReceiver(mUnInitState.networkConnectChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mUnInitState.networkConnectChangedReceiver = null;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "unregisterReceiver");
        if (mEngine.mDefaultAudioStream != null) {
            RCMicOutputStreamImpl tmpRCStream = mEngine.mDefaultAudioStream;
            tmpRCStream.release();
            mEngine.mDefaultAudioStream = null;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "AudioStreamRelease");
        // Cleared even when the engine had no audio stream, so the mixer keeps no reference to the
        // stream just released.
        AudioMixer.getInstance().setDefaultAudioStream(null);
        if (mEngine.mDefaultVideoStream != null) {
            RCStreamImpl tmpRCStream = mEngine.mDefaultVideoStream;
            tmpRCStream.release();
            mEngine.mDefaultVideoStream = null;
        }
        if (mEngine.screenShareOutputStream!=null){
            RCVideoOutStreamImpl tmpRcStream = mEngine.screenShareOutputStream;
            tmpRcStream.release();
            mEngine.screenShareOutputStream = null;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "VideoStreamRelease");
        if (mEngine.mRTCCore != null) {
            IWebRTCCore core = mEngine.mRTCCore;
            core.release();
            mEngine.mRTCCore = null;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "WebRTCCoreRelease");
        if (mEngine.mEglBase != null) {
            EglBase tmpEglBase = mEngine.mEglBase;
            // The EGL context is detached from the current thread before release, and the cached
            // mEglContext is dropped along with it.
            tmpEglBase.detachCurrent();
            tmpEglBase.release();
            mEngine.mEglBase = null;
            mEngine.mEglContext = null;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RELEASERTCENGINE, "step", "eglBaseRelease");
        // Cleared last because the unregisterReceiver step above still needed the context.
        mEngine.mContext = null;
        ReportUtil.libRes(ReportUtil.TAG.RELEASERTCENGINE, "code", 0);
    }
}
