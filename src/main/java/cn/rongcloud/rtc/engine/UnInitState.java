/*
 * Engine state before initialization. It handles the init message, which builds the audio device,
 * the WebRTC core and the default output streams on the engine, and it handles the message that
 * stores the user id and token. After init it always moves the engine to its idle state and
 * releases one permit, so a thread blocked in waitIniComplete wakes even when init threw.
 * Listeners for RTC room messages, room signal events and connectivity changes are registered only
 * on the first init of this state object, and they are kept in its public fields.
 */
package cn.rongcloud.rtc.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCScreenShareOutputStreamImpl;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.module.camera.CameraManagerImpl;
import cn.rongcloud.rtc.signal.SignalEventListener;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetState;
import cn.rongcloud.rtc.webrtc.PeerConnectionFactoryHolder;
import cn.rongcloud.rtc.webrtc.RTCWebRTCCore;

import io.rong.imlib.ModuleManager;
import io.rong.imlib.model.Conversation;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 状态：引擎未初始化
 */
public class UnInitState extends AbstractBaseState {
    private static final String TAG = "UnInitState";

    /**
     * Becomes true after the first init registers the router, signal listener and network
     * receiver, and stays true for this object.
     */
    public boolean mCallInited = false;
    public ModuleManager.MessageRouter mMessageRouter;
    public SignalEventListener signalEventListener;
    public BroadcastReceiver networkConnectChangedReceiver;

    /**
     * One permit per finished init. A release that comes before the caller starts waiting is kept.
     */
    private final Semaphore mInitSemaphore = new Semaphore(0);

    public UnInitState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        switch (msg.what) {
            // Message 1000 carries the context, the config and the audio config in data slots 0, 1
            // and 2.
            case 1000:
                try {
                    init((Context) objectWraper.getData(0),
                            (RCRTCConfigImpl) objectWraper.getData(1),
                            (RCAudioStreamConfigImpl) objectWraper.getData(2));
                } catch (RuntimeException e) {
                    // A runtime failure is only logged; the transition and the permit release
                    // below still run.
                    FinLog.e(TAG, "init failed: " + e);
                }
                transitionTo(mEngine.mIdleState);
                // Releasing after the transition means the waiter is woken only once this state
                // has handed over to idle.
                notifyAndReInitCountDownLatch();
                return true;
            // Message 1010 only stores the user id and token from slots 0 and 1, without changing
            // state. It must be handled before message 1000, since init passes mEngine.mUserId to
            // the default output streams it creates.
            case 1010:
                mEngine.mUserId = (String) objectWraper.getData(0);
                mEngine.mToken = (String) objectWraper.getData(1);
                return true;
            default:
                return false;
        }
    }

    private void init(Context context, RCRTCConfigImpl config, RCAudioStreamConfigImpl audioConfig) {
        mEngine.mContext = context;
        mEngine.mConfig = config;
        // A null audio config falls back to the builder's default mode, cast to the Impl type.
        mEngine.mAudioConfig = audioConfig != null ? audioConfig
                : (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildDefaultMode();
        // This one audio device manager is shared: its device module feeds the
        // PeerConnectionFactory, its constraints feed the factory holder, and the default mic
        // stream receives it too.
        AudioDeviceManager audioDeviceManager = new AudioDeviceManager(context, config, mEngine.mAudioConfig);
        audioDeviceManager.setVoiceBeautifier(mEngine.getVoiceBeautyPlugin());
        PeerConnectionFactory factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceManager.getAudioDeviceModule())
                .createPeerConnectionFactory();
        mEngine.mRTCCore = new RTCWebRTCCore(
                new PeerConnectionFactoryHolder(factory, audioDeviceManager.getAudioConstraints()), config);
        // Channel count follows the config: stereo gives 2 channels, otherwise 1, both as 16-bit
        // PCM at the configured sample rate.
        AudioEffectManager effectManager = new AudioEffectManager(context, config.getAudioSampleRate(),
                config.isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
        mEngine.mDefaultAudioStream = new RCMicOutputStreamImpl(mEngine.mUserId, audioDeviceManager, effectManager,
                mEngine.mAudioConfig.getAudioEFCTMode());
        // The mixer singleton is given the new mic stream as its default.
        AudioMixer.getInstance().setDefaultAudioStream(mEngine.mDefaultAudioStream);
        // The camera stream gets a camera manager built with the engine's EGL context.
        mEngine.mDefaultVideoStream = new RCCameraOutputStreamImpl(mEngine.mUserId,
                new CameraManagerImpl(true, mEngine.getEglBaseContext(), context));
        mEngine.screenShareOutputStream = new RCScreenShareOutputStreamImpl(mEngine.mUserId, context);
        // The beauty plugins are set up only after the default streams are assigned to the engine.
        mEngine.initFaceBeautyPlugin(context);
        mEngine.initVoiceBeautyPlugin(context);
        mEngine.bindCameraBeauty();
        // This guard keeps a repeated init on the same state object from adding a second router,
        // listener or receiver. The engine fields and streams above are still rebuilt on every
        // init.
        if (!mCallInited) {
            mMessageRouter = new ModuleManager.MessageRouter() {
                @Override
                public boolean onReceived(io.rong.imlib.model.Message message) {
                    // The router returns true only for messages whose conversation type is
                    // RTC_ROOM.
                    return message.getConversationType() == Conversation.ConversationType.RTC_ROOM;
                }
            };
            ModuleManager.addMessageRouter(mMessageRouter);
            signalEventListener = new SignalEventListener() {
                @Override
                public void OnEventReceived(byte[] data) {
                    // Only the byte count is logged, not the payload.
                    FinLog.d(TAG, "room event: " + (data == null ? 0 : data.length) + " bytes");
                    if (data != null) {
                        // The payload is decoded as UTF-8 and posted to the engine as message
                        // 2086, so it is handled through the engine's messages rather than inside
                        // this callback.
                        mEngine.sendMessage(2086, new String(data, StandardCharsets.UTF_8));
                    }
                }
            };
            SignalManager.getInstance().setRTCRoomEventListener(signalEventListener);
            networkConnectChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    ConnectivityManager manager =
                            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                    // No active network, or one that is not connected, maps to NONE. A connected
                    // Wi-Fi network maps to WIFI, and any other connected type maps to MOBILE; for
                    // example, connected cellular gives MOBILE.
                    mEngine.onNetStateChanged(info == null || !info.isConnected() ? NetState.NONE
                            : info.getType() == ConnectivityManager.TYPE_WIFI ? NetState.WIFI : NetState.MOBILE);
                }
            };
            // The receiver is registered on the context passed to the first init.
            context.registerReceiver(networkConnectChangedReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mCallInited = true;
        }
    }

    public boolean waitIniComplete(long timeoutMs) throws InterruptedException {
        // Returns true when a permit from a finished init is taken within timeoutMs, and false on
        // timeout. Each successful call uses up one permit, so two waiters need two releases.
        return mInitSemaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void notifyAndReInitCountDownLatch() {
        // Adds one permit; calling it without an init also wakes one waiter.
        mInitSemaphore.release();
    }

    /**
     * The IM user signed out or was logged in elsewhere: the engine forgets the IM identity.
     */
    public void imSignOut() {
        FinLog.d(TAG, "imSignOut: " + mEngine.mUserId);
        // Only the engine's id and token fields are cleared; streams and listeners built by init
        // are left as they are.
        mEngine.mUserId = null;
        mEngine.mToken = null;
    }
}
