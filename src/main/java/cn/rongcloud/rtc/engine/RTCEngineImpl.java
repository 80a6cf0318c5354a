/*
 * Engine singleton behind the public RTC API: it checks each call, reports it through ReportUtil,
 * then passes the work as a numbered message with its arguments to a state machine whose states
 * are registered in the constructor and start in UnInitState. Messages that reach unhandledMessage
 * have their wrapped failure callbacks completed with ILLEGALSTATE. Results for callers are posted
 * to a private "RTCCallback" thread, speaker routing goes to an "AudioRoute" thread, and
 * postUIThread uses the main looper. init blocks its caller until mUnInitState reports completion
 * or the wait times out. Room, user, config and default-stream fields are public and are read here
 * to pick report tags and reject calls early.
 */
package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.rtc.RongRTCExtensionModule;
import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCKickedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCScreenShareOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.audioroute.RTCAudioRouteManagerImpl;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCEngineEventListenerWrapper;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.RCStatusReportListenerWrapper;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCFileVideoOutStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCScreenShareOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.module.HardwareTestManager;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;
import cn.rongcloud.rtc.plugin.PluginUtils;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetState;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.common.SystemUtils;
import io.rong.imlib.IMLibExtensionModuleManager;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.navigation.NavigationCacheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Entry point for room, stream, attribute, live and multi-room calls. Most public methods only
 * validate and enqueue a message, so a call can return before any of its work runs. The outcome
 * arrives later through the supplied callback, normally on the callback thread.
 */
public class RTCEngineImpl extends AbstractRTCEngineImpl {
    private static final boolean DEBUG = false;
    private static final String TAG = "RTCEngineImpl";
    /**
     * Used with String.matches, which must match the whole tag, so "cam2" passes and "cam-2" or ""
     * fails.
     */
    private static final String STREAM_TAG_REGEX = "^[A-Za-z0-9]+";
    /**
     * Room ids may hold only letters, digits, '+', '=', '-' and '_'. "room_1" passes, while "room
     * 1" fails on the space.
     */
    private static final String ROOM_ID_REGEX = "^[A-Za-z0-9+=\\-_]+$";

    /**
     * joinRoomBeforeCheck rejects longer ids even when they match the pattern, so a 65-character
     * id fails.
     */
    private static final int MAX_ROOM_ID_LENGTH = 64;
    /**
     * Passed to mUnInitState.waitIniComplete by init. The elapsed time reported after that wait is
     * computed separately, in milliseconds.
     */
    private static final long WAIT_INIT_TIMEOUT = 10000L;

    /**
     * Maps an EAudioSource module string to a recording source override. getRecordAudioSource
     * prefers this value over mConfig.
     */
    private ConcurrentHashMap<String, Integer> recordAudioSourceMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> version2UserIDs = new ConcurrentHashMap<>();

    /**
     * Each constant's module string is the key used in recordAudioSourceMap.
     */
    public enum EAudioSource {
        // 目前仅有华为耳机采集音频使用
        HUAWEIEAR("HuaweiEar");

        public String module;

        EAudioSource(String module) {
            this.module = module;
        }

        public String getModule() {
            return this.module;
        }
    }

    /**
     * Holder idiom: the engine is built by JVM class initialisation the first time instance is
     * read, so the constructor runs exactly once without explicit locking.
     */
    public static class RTCEngineHolder {
        public static RTCEngineImpl instance = new RTCEngineImpl();

        private RTCEngineHolder() {
        }
    }

    public static RTCEngineImpl getInstance() {
        return RTCEngineHolder.instance;
    }

    /**
     * One object per engine state, created once in initStates. isInRoom and setEnableTinyStream
     * compare getCurrentState() against these instances by identity.
     */
    public IdleState mIdleState;
    public InRoomState mInRoomState;
    public UnInitState mUnInitState;
    public SwitchingState mSwitching;
    @Deprecated public ObserverState mObserverState;
    public AudienceState mAudienceState;
    public DisconnectingState mDisConnectingState;

    /**
     * Results for callers are posted through this handler so they never run on the engine's own
     * handler thread.
     */
    public Handler mCallbackHandler;
    // 用于在单独线程中设置音频路由状态
    public Handler mAudioRouteHandler;

    /**
     * Bound to the main looper; only postUIThread uses it.
     */
    private Handler mUIHandler;
    public Context mContext;
    public String mUserId;
    public String mToken;
    private String mAppKey;

    /**
     * Null until set outside this class. getAudioSource, getAudioSampleRate and isStereo fall back
     * to RCServerConfig while it is null, and isMicrophoneEnabled returns false.
     */
    public RCRTCConfigImpl mConfig;

    /**
     * The current main room, or null. getRoomId turns null into "", and the live publish checks
     * skip room-type validation when it is null.
     */
    public RCRoomImpl mRoom;
    public IPlayer mPlayer;

    public IWebRTCCore mRTCCore;
    public RCAudioStreamConfigImpl mAudioConfig;

    /**
     * Created lazily by getEglBaseContext and then shared by every caller of getEglContext.
     */
    public EglBase mEglBase;
    public EglBase.Context mEglContext;

    /** 采集屏幕流 */
    public RCScreenShareOutputStreamImpl screenShareOutputStream;

    /**
     * The last network state seen by onNetStateChanged; null until the first report.
     */
    private NetState mNetState = null;
    private FaceBeautifierPlugin mFaceBeautifierPlugin;
    public VoiceBeautifierPlugin mVoiceBeautifierPlugin;
    private HardwareTestManager mHardwareTestManager;

    /**
     * Default microphone stream. createFileVideoOutputStream needs it, and getAudioEffectManager
     * returns null while it is unset.
     */
    public RCMicOutputStreamImpl mDefaultAudioStream;
    public RCCameraOutputStreamImpl mDefaultVideoStream;

    /**
     * Defaults to true; setEnableTinyStream can change it only outside InRoomState.
     */
    public boolean mEnableTinyStream = true;

    /**
     * Replaced by registerEventListener and released by internalRelease. Every engine*Notify
     * method checks it for null first, so events with no listener are dropped.
     */
    private RCEngineEventListenerWrapper engineEventListenerWrapper;

    /**
     * Private: the only instance is built through RTCEngineHolder.
     */
    private RTCEngineImpl() {
        // The extension module is registered before anything else is set up.
        IMLibExtensionModuleManager.getInstance()
                .registerModulesByName(
                        Collections.singletonList(RongRTCExtensionModule.class.getName()));
        // The two worker HandlerThreads start here and keep running for the life of the singleton;
        // unInit does not stop them.
        mUIHandler = new Handler(Looper.getMainLooper());
        initCallBackHandler();
        initAudioRouteHandler();
        loadPlugins();
        // States are added and the initial state is set before start(), so the machine starts in
        // mUnInitState.
        initStates();
        start();
    }

    /**
     * Both the camera stream and the plugin must exist. If either is missing, the warning is
     * logged and nothing is bound.
     */
    public void bindCameraBeauty() {
        if (mDefaultVideoStream != null && mFaceBeautifierPlugin != null) {
            mDefaultVideoStream.setBeautyPlugin(mFaceBeautifierPlugin);
        } else {
            FinLog.w(TAG, "default Video Stream is null for bind beautyPlug");
        }
    }

    /**
     * PluginUtils may return null plugins, so this method and the other plugin init and unInit
     * methods do nothing when the plugin is absent.
     */
    public void initFaceBeautyPlugin(Context context) {
        if (mFaceBeautifierPlugin != null) {
            mFaceBeautifierPlugin.init(context);
        }
    }

    public void unInitFaceBeautyPlugin() {
        if (mFaceBeautifierPlugin != null) {
            mFaceBeautifierPlugin.unInit();
        }
    }

    public void initVoiceBeautyPlugin(Context context) {
        if (mVoiceBeautifierPlugin != null) {
            mVoiceBeautifierPlugin.init(context);
        }
    }

    public void unInitVoiceBeautyPlugin() {
        if (mVoiceBeautifierPlugin != null) {
            mVoiceBeautifierPlugin.unInit();
        }
    }

    public VoiceBeautifierPlugin getVoiceBeautyPlugin() {
        return mVoiceBeautifierPlugin;
    }

    /**
     * Runs once in the constructor. A plugin that PluginUtils cannot load stays null for the whole
     * session.
     */
    private void loadPlugins() {
        mFaceBeautifierPlugin = PluginUtils.loadFaceBeautyPlugin();
        mVoiceBeautifierPlugin = PluginUtils.loadVoiceBeautyPlugin();
    }

    /**
     * addState registers every state before setInitialState selects mUnInitState. The old
     * mObserverState is still registered, so messages routed to it keep working.
     */
    private void initStates() {
        mUnInitState = new UnInitState(this);
        mIdleState = new IdleState(this);
        mObserverState = new ObserverState(this);
        mAudienceState = new AudienceState(this);
        mSwitching = new SwitchingState(this);
        mInRoomState = new InRoomState(this);
        mDisConnectingState = new DisconnectingState(this);

        addState(mUnInitState);
        addState(mIdleState);
        addState(mAudienceState);
        addState(mObserverState);
        addState(mSwitching);
        addState(mInRoomState);
        addState(mDisConnectingState);

        setInitialState(mUnInitState);
    }

    /**
     * A dedicated looper thread, so user callbacks run one at a time in post order, away from the
     * engine thread.
     */
    private void initCallBackHandler() {
        HandlerThread thread = new HandlerThread("RTCCallback");
        thread.start();
        mCallbackHandler = new Handler(thread.getLooper());
    }

    private void initAudioRouteHandler() {
        HandlerThread thread = new HandlerThread("AudioRoute");
        thread.start();
        mAudioRouteHandler = new Handler(thread.getLooper());
    }

    /**
     * Blocks the calling thread. The work is passed as message 1000, and the method waits for
     * mUnInitState to signal. The result is reported as elapsed milliseconds, for example
     * 2,500,000 ns gives 2.5, or as RTC_INIT_TIMEOUT when the wait returns false.
     */
    public void init(
            Context context,
            RCRTCConfig config,
            RCRTCAudioStreamConfig audioExtraParams) {
        long st = System.nanoTime();
        // The current and main process names are only reported here; init does not refuse to run
        // in another process.
        String currentProcess = SystemUtils.getCurrentProcessName(context);
        String mainProcess = context.getPackageName();

        ReportUtil.TAG tag = ReportUtil.TAG.RTCINIT;
        ReportUtil.appTask(
                tag, "currentProcess|mainProcess", currentProcess, mainProcess);

        // Session storage is set up here first because getClientId reads and writes it later.
        RongRTCSessionManager.getInstance().init(context);
        SignalManager.getInstance().saveServerConfig();
        SnifferManager.getInstance().init();

        // The hardware test manager is built from getAudioSource, getAudioSampleRate and isStereo.
        // If mConfig is still null, these read RCServerConfig. The passed config is then cast to
        // RCRTCConfigImpl, so any other implementation throws ClassCastException.
        mHardwareTestManager = new HardwareTestManager();
        mHardwareTestManager.init(getAudioSource(), getAudioSampleRate(), isStereo(), 2);
        ((RCRTCConfigImpl) config).updateServerConfig();
        // The context, config and audio extra params go to the state machine as message 1000. If
        // no state handles it, unhandledMessage still signals mUnInitState, the same object the
        // wait below uses.
        sendMessage(1000, context, config, audioExtraParams);

        try {
            boolean success = mUnInitState.waitIniComplete(WAIT_INIT_TIMEOUT);
            // Converts nanoseconds to milliseconds for the report, for example 12,000,000 ns gives
            // 12.0.
            float time = ((float) (System.nanoTime() - st)) * 1.0f / 1000000;
            if (success) {
                ReportUtil.appRes(tag, "useTime", time);
            } else {
                ReportUtil.appError(
                        tag,
                        "code|desc",
                        RTCErrorCode.RTC_INIT_TIMEOUT.getValue(),
                        "init RTCLib Timeout, Time: " + time + "ms");
            }
        } catch (InterruptedException e) {
            ReportUtil.appError(
                    ReportUtil.TAG.RTCINIT,
                    "code|desc",
                    RTCErrorCode.UnknownError.getValue(),
                    "init RTCLib InterruptedException");
            // Restores the interrupt flag cleared by the InterruptedException, so callers further
            // up the stack can still see it.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Message 10000 is only queued, but the listener wrapper and the hardware test manager are
     * released at once on the calling thread, possibly before the queued work runs.
     */
    @Override
    public void unInit() {
        ReportUtil.appOperate(ReportUtil.TAG.RTCUNINIT, "", "");
        sendMessage(10000);
        internalRelease();
        if (mHardwareTestManager != null) {
            mHardwareTestManager.unInit();
        }
    }

    /**
     * Called for messages the current state did not consume. Two codes get special handling, and
     * every other code is turned into an ILLEGALSTATE failure for any callback found in its
     * payload.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void unhandledMessage(android.os.Message msg) {
        super.unhandledMessage(msg);
        switch (msg.what) {
            // init waits on mUnInitState, so an unconsumed 1000 still reaches it here.
            case 1000:
                mUnInitState.notifyAndReInitCountDownLatch();
                break;
            // 1011 is sent by onIMConnectChanged on sign-out or kick; when no state consumes it,
            // mUnInitState.imSignOut handles it.
            case 1011:
                mUnInitState.imSignOut();
                break;
            default:
                // The payload is unwrapped and searched three ways: as a single callback, as an
                // Object[] of arguments, or as the values of a Map. Only IRCRTCFailedCallback
                // instances are failed, and they are called directly on this handler's thread
                // rather than through postCallback.
                MsgObjectWraper wraper = new MsgObjectWraper(msg.obj);
                // 仅当msg对应的消息有回调，才执行Failed回调；
                if (wraper.getData() instanceof IRCRTCFailedCallback) {
                    ((IRCRTCFailedCallback) wraper.getData()).onFailed(RTCErrorCode.ILLEGALSTATE);
                } else if (wraper.getData() instanceof Object[]) {
                    for (Object obj : (Object[]) wraper.getData()) {
                        if (obj instanceof IRCRTCFailedCallback) {
                            ((IRCRTCFailedCallback) obj).onFailed(RTCErrorCode.ILLEGALSTATE);
                        }
                    }
                } else if (wraper.getData() instanceof Map) {
                    Map<Object, Object> arg = (Map<Object, Object>) wraper.getData();
                    for (Object value : arg.values()) {
                        if (value instanceof IRCRTCFailedCallback) {
                            ((IRCRTCFailedCallback) value).onFailed(RTCErrorCode.ILLEGALSTATE);
                        }
                    }
                }
        }
    }

    /**
     * Passed straight to SignalManager; no state message is involved.
     */
    @Override
    public void setMediaServerUrl(String url) {
        ReportUtil.appOperate(
                ReportUtil.TAG.SETMEDIASERVERURL, "mediaUrl", url);
        SignalManager.getInstance().setMediaServerUrl(url);
    }

    /**
     * Message 2011 is sent even if no listener was registered; registerStatusReportListener sends
     * the matching 2010.
     */
    @Override
    public void unregisterStatusReportListener() {
        sendMessage(2011);
    }

    /**
     * Main room join. A null roomConfig becomes the builder default. The call is reported, and
     * then joinRoomBeforeCheck may end it early with a posted failure. Otherwise message 2000
     * carries roomId, config and a callback wrapper tagged with JOINROOM and the room id.
     */
    @Override
    public void joinRoom(
            String roomId,
            RCRTCRoomConfig roomConfig,
            IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // Replaced before the report below, which dereferences roomConfig.
        if (roomConfig == null) {
            roomConfig = RCRTCRoomConfig.Builder.create().build();
        }
        ReportUtil.TAG tag = ReportUtil.TAG.JOINROOM;
        ReportUtil.appTask(
                tag,
                "roomId|uid|roomType|liveType|role",
                roomId,
                mUserId,
                roomConfig.getRoomType().getRoomType(),
                roomConfig.getRoomType().getMediaType(),
                roomConfig.getLiveRole().getType());

        if (!joinRoomBeforeCheck(roomId, callback)) return;

        sendMessage(
                2000,
                roomId,
                roomConfig,
                new RTCResultDataCallbackWrapper(callback, tag, roomId));
    }

    /**
     * Returns false after posting exactly one failure. The checks run in this order, and the first
     * failing one decides the code: private-cloud configuration, room id format, IM signal
     * connection, then the VoIP service. A null mContext skips the private-cloud check.
     */
    public boolean joinRoomBeforeCheck(
            String roomId,
            IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // Private-cloud navigation config makes every join fail with
        // INCOMPATIBLE_WITH_PRIVATE_SERVER.
        if (mContext != null && NavigationCacheHelper.getPrivateCloudConfig(mContext)) {
            onFailedCallback(RTCErrorCode.INCOMPATIBLE_WITH_PRIVATE_SERVER, callback);
            ReportUtil.appError(
                    ReportUtil.TAG.JOINROOM,
                    2,
                    "roomId|code|desc",
                    roomId,
                    RTCErrorCode.INCOMPATIBLE_WITH_PRIVATE_SERVER.getValue(),
                    "Public sdk can't be used as private");
            return false;
        }
        // Example: "" fails on emptiness, "a b" on the pattern, and a 70-character id on
        // MAX_ROOM_ID_LENGTH.
        if (TextUtils.isEmpty(roomId) || !roomId.matches(ROOM_ID_REGEX) || roomId.length() > MAX_ROOM_ID_LENGTH) { // 对roomId进行合法性校验
                onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
                ReportUtil.appError(ReportUtil.TAG.JOINROOM, 2, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "RoomId Not Available");
                return false;
        } else if (!SignalManager.getInstance().imSignalIsConnected()) {
            // Failures here go through onFailedCallback, so they arrive on the callback thread,
            // not inside this call.
            onFailedCallback(RTCErrorCode.RongRTCCodeSignalServerNotConnect, callback);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeSignalServerNotConnect, "roomId", roomId);
            return false;
        } else if (!SignalManager.getInstance().voipIsEnable()) {
            // The report uses ServiceNotOpened, while the caller receives
            // RongRTCCodeVoIPNotAvailable.
            FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.ServiceNotOpened, "roomId", roomId);
            onFailedCallback(RTCErrorCode.RongRTCCodeVoIPNotAvailable, callback);
            return false;
        }
        return true;
    }

    /**
     * Defaults to RCRTCRoomType.MEETING and then follows the full validation path.
     */
    @Override
    public void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        joinRoom(roomId, RCRTCRoomType.MEETING, callback);
    }

    /**
     * Builds a config that sets only the room type; every other setting takes the builder default.
     */
    @Override
    public void joinRoom(
            String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        joinRoom(
                roomId, RCRTCRoomConfig.Builder.create().setRoomType(roomType).build(), callback);
    }

    /**
     * No local check is made; the state machine decides what message 9000 means in each state.
     */
    @Override
    public void leaveRoom(IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.LEAVEROOM;
        ReportUtil.appTask(
                tag, "roomId|uid", getRoomId(), mUserId);
        // getRoomId is read now, so the wrapper keeps the room id from call time, or "" if there
        // is no room.
        sendMessage(9000, new RTCResultCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * A null stream type fails at once with a parameter error. Otherwise message 5000 carries an
     * inner callback that reports success or failure before forwarding to liveCallback, which may
     * be null.
     */
    @Override
    public void subscribeLiveStream(
            String liveStreamUrl, RCRTCAVStreamType streamLiveType, RCRTCLiveCallback liveCallback) {
        if (streamLiveType == null) {
            ReportUtil.appError(
                    ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                    2,
                    "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(),
                    "RCRTCAVStreamType is null ");
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, liveCallback);
            return;
        }
        ReportUtil.appTask(
                ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                "liveUrl|liveType|simulcast",
                liveStreamUrl,
                streamLiveType.getMediaType(),
                streamLiveType.getSimulcast());

        // The anonymous callback makes success and failure reporting happen even when the caller
        // passed no callback.
        sendMessage(
                5000,
                liveStreamUrl,
                streamLiveType,
                new RCRTCLiveCallback() {
                    @Override
                    public void onAudioStreamReceived(RCRTCAudioInputStream audioInputStream) {
                        if (liveCallback != null) {
                            liveCallback.onAudioStreamReceived(audioInputStream);
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, errorCode);
                        if (liveCallback != null) {
                            liveCallback.onFailed(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(
                                ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code", 0);
                        if (liveCallback != null) {
                            liveCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onVideoStreamReceived(RCRTCVideoInputStream videoInputStream) {
                        if (liveCallback != null) {
                            liveCallback.onVideoStreamReceived(videoInputStream);
                        }
                    }
                });
    }

    /**
     * No local validation; the URL and a tagged wrapper go to the state machine as message 5010.
     */
    @Override
    public void unsubscribeLiveStream(String liveStreamUrl, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNSUBSCRIBELIVESTREAM;
        ReportUtil.appTask(
                tag, "liveUrl|userId", liveStreamUrl, getUserId());
        sendMessage(
                5010,
                liveStreamUrl,
                new RTCResultCallbackWrapper(callback, tag));
    }

    /**
     * 设置AttributeValue
     *
     * @param roomId 房间ID
     * @param type 属性类型，用户或者房间
     * @param key 属性key
     * @param value 属性value
     * @param message 消息内容
     * @param callback 回调
     */
    public void setAttributeValue(
            String roomId,
            RCAttributeType type,
            String key,
            String value,
            MessageContent message,
            IRCRTCResultCallback callback) {
        // ROOM uses the room-level report tags; every other type, including USER, uses the
        // user-level ones.
        ReportUtil.TAG tag =
                type == RCAttributeType.ROOM
                        ? ReportUtil.TAG.SETROOMATTRIBUTEVALUE
                        : ReportUtil.TAG.SETATTRIBUTEVALUE;

        ReportUtil.appTask(
                tag,
                "roomId|value|key|content",
                roomId,
                value,
                key,
                message != null ? new String(message.encode()) : "");

        // All three strings must be non-empty. On failure the callback is called directly on the
        // caller's thread, unlike the posted failures of joinRoom.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value) || TextUtils.isEmpty(roomId)) {
            ReportUtil.appError(
                    tag,
                    "roomId|value|key|code",
                    roomId,
                    value,
                    key,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // Argument order for 3303 is type, key, value, message, wrapper, roomId;
        // setUserAttributeValue sends the same order.
        sendMessage(
                3303,
                type,
                key,
                value,
                message,
                new RTCResultCallbackWrapper(callback, tag, roomId),
                roomId);
    }

    /**
     * 设置发送给用户的AttributeValue
     *
     * @param key 属性key
     * @param value 属性value
     * @param message 消息内容
     * @param callback 回调
     */
    public void setUserAttributeValue(
            String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        // User-attribute variant: the room id comes from the current room, or "" if there is none,
        // and only key and value are checked.
        ReportUtil.TAG tag = ReportUtil.TAG.SETATTRIBUTEVALUE;
        ReportUtil.appTask(
                tag,
                "roomId|value|key|content",
                getRoomId(),
                value,
                key,
                message != null ? new String(message.encode()) : "");

        // An empty room id is not rejected here, unlike setAttributeValue.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            ReportUtil.appError(
                    tag,
                    "value|key|code",
                    value,
                    key,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        sendMessage(
                3303,
                RCAttributeType.USER,
                key,
                value,
                message,
                new RTCResultCallbackWrapper(callback, tag, getRoomId()),
                getRoomId());
    }

    /**
     * 获取AttributeMap
     *
     * @param roomId 房间ID
     * @param type 属性类型
     * @param keys 属性key列表
     * @param callback 回调
     */
    public void getAttributes(
            String roomId,
            RCAttributeType type,
            List<String> keys,
            IRCRTCResultDataCallback<Map<String, String>> callback) {
        // The report tag is chosen the same way as in setAttributeValue.
        ReportUtil.TAG tag =
                type == RCAttributeType.ROOM
                        ? ReportUtil.TAG.GETROOMATTRIBUTE
                        : ReportUtil.TAG.GETATTRIBUTE;
        ReportUtil.appTask(
                tag, "roomId|keys", roomId, AttributeListtoString(keys));

        // Only the room id is checked. A null or empty keys list is passed on as it is, and the
        // report shows it as "".
        if (TextUtils.isEmpty(roomId)) {
            ReportUtil.appError(
                    tag,
                    "roomId|code|desc",
                    roomId,
                    RTCErrorCode.RongRTCCodeParameterError.getValue(),
                    "roomId is empty.");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // Argument order for 3305 is type, keys, data wrapper, roomId.
        sendMessage(
                3305,
                type,
                keys,
                new RTCResultDataCallbackWrapper(callback, tag, roomId),
                roomId);
    }

    /**
     * 删除AttributeValue
     *
     * @param roomId 房间ID
     * @param type 属性类型，用户或者房间
     * @param keys 属性key列表
     * @param message 消息内容
     * @param callback 回调
     */
    public void deleteAttributes(
            String roomId,
            RCAttributeType type,
            List<String> keys,
            MessageContent message,
            IRCRTCResultCallback callback) {
        // No argument is validated here; any checking of keys or roomId happens after message 3304
        // is handled.
        ReportUtil.TAG tag =
                type == RCAttributeType.ROOM
                        ? ReportUtil.TAG.DELETEROOMATTRIBUTE
                        : ReportUtil.TAG.DELETEATTRIBUTE;
        ReportUtil.appTask(
                tag,
                "roomId|keys|content",
                roomId,
                AttributeListtoString(keys),
                message != null ? new String(message.encode()) : "");
        // Argument order for 3304 is type, keys, message, wrapper, roomId.
        sendMessage(
                3304,
                type,
                keys,
                message,
                new RTCResultCallbackWrapper(callback, tag, roomId),
                roomId);
    }

    /**
     * 删除发送给用户的AttributeValue
     *
     * @param keys 属性key列表
     * @param message 消息内容
     * @param callback 回调
     */
    public void deleteUserAttributes(
            List<String> keys, MessageContent message, IRCRTCResultCallback callback) {
        // The room id is taken from the current room at call time.
        ReportUtil.TAG tag = ReportUtil.TAG.DELETEATTRIBUTE;
        ReportUtil.appTask(
                tag,
                "roomId|keys|content",
                getRoomId(),
                AttributeListtoString(keys),
                message != null ? new String(message.encode()) : "");
        sendMessage(
                3304,
                RCAttributeType.USER,
                keys,
                message,
                new RTCResultCallbackWrapper(callback, tag, getRoomId()),
                getRoomId());
    }

    /**
     * 获取发送给用户的AttributeMap
     *
     * @param keys 属性key列表
     * @param callback 回调
     */
    public void getUserAttributes(
            List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {

        // Reads user attributes of the current room with no local checks; a null keys list is
        // passed on as null.
        ReportUtil.TAG tag = ReportUtil.TAG.GETATTRIBUTE;
        ReportUtil.appTask(
                tag, "roomId|keys", getRoomId(), AttributeListtoString(keys));
        sendMessage(
                3305,
                RCAttributeType.USER,
                keys,
                new RTCResultDataCallbackWrapper(callback, tag, getRoomId()),
                getRoomId());
    }

    /** 单独向用户发送自定义消息 */
    public void sendIMSignal(MessageContent content, IRongCoreCallback.ISendMessageCallback callback) {
        // Passed straight to message 3306; the IM send callback is not wrapped or reported.
        sendMessage(3306, content, callback);
    }

    /** 存放内部数据 */
    public void putInnerData(
            RCAttributeType type,
            String key,
            String value,
            MessageContent content,
            IRCRTCResultCallback callback) {
        // Unlike the attribute setters, no room id is sent with 3307. type is read for the report,
        // so it must not be null.
        ReportUtil.TAG tag = ReportUtil.TAG.PUT_INNER_DATA;
        ReportUtil.appTask(
                tag,
                "roomId|type|key|value|content",
                getRoomId(),
                type.getValue(),
                key,
                value,
                content != null ? new String(content.encode()) : "");
        sendMessage(
                3307,
                type,
                key,
                value,
                content,
                new RTCResultCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * Needs isMicrophoneEnabled, which is false when mConfig is null. Otherwise the test is
     * dropped after a log line, with no callback to tell the caller.
     */
    @Override
    public void startEchoTest(int testType) {
        if (!isMicrophoneEnabled()) {
            Logging.e(
                    TAG,
                    String.format(
                            "- isMicrophoneEnabled failed ! errorCode:%s",
                            RTCErrorCode.START_PRETEST_HARDWARE_FAILED));
            return;
        }
        // The manager built in init travels with the message, so calling this before init sends a
        // null manager.
        sendMessage(2101, mHardwareTestManager, testType);
    }

    /**
     * Sent even if no echo test is running.
     */
    @Override
    public void stopEchoTest() {
        sendMessage(2102, mHardwareTestManager);
    }

    /**
     * The wrapper is bound to mCallbackHandler, so status reports reach the listener on the
     * callback thread.
     */
    @Override
    public void registerStatusReportListener(IRCRTCStatusReportListener statusReportListener) {
        sendMessage(
                2010,
                new RCStatusReportListenerWrapper(mCallbackHandler, statusReportListener));
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    /**
     * Register {@link IRCRTCEngineEventListener}
     *
     * @param eventListener 引擎事件监听
     */
    @Override
    public void registerEventListener(IRCRTCEngineEventListener eventListener) {
        // A null listener is ignored and any earlier wrapper stays. A non-null one replaces the
        // field with a new wrapper on the callback handler.
        if (eventListener != null) {
            engineEventListenerWrapper =
                    new RCEngineEventListenerWrapper(mCallbackHandler, eventListener);
        }
    }

    /** unregister {@link IRCRTCEngineEventListener} */
    @Override
    public void unregisterEventListener() {
        // Only clears the wrapped listener. The wrapper stays in place, so engine notifications
        // still reach it but go nowhere.
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.setEventsListener(null);
        }
    }

    /** internal release resources */
    private void internalRelease() {
        // Releases and drops the wrapper. After unInit, a new registerEventListener call is needed
        // before events reach a listener again.
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.release();
        }
        engineEventListenerWrapper = null;
    }

    /**
     * checkStreams returning true means the failure is already reported and posted, so the method
     * stops there.
     */
    public void publishStreams(
            List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.PUBLISHAVSTREAM;
        ReportUtil.appTask(tag, "roomId", getRoomId());
        if (checkStreams(streams, tag, callback)) return;
        sendMessage(3000, streams, new RTCResultCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * Same check as publishStreams; a valid list goes out as message 3080.
     */
    public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNPUBLISHAVSTREAM;
        ReportUtil.appTask(tag, "roomId", getRoomId());
        if (checkStreams(streams, tag, callback)) return;
        sendMessage(
                3080,
                streams,
                new RTCResultCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * Checks only run when mRoom is set. The room must be LIVE_AUDIO_VIDEO or LIVE_AUDIO,
     * otherwise the call fails with ILLEGALSTATE. In LIVE_AUDIO every non-null stream must be
     * audio. For example, [mic, camera] in LIVE_AUDIO fails with a parameter error, while the same
     * list in LIVE_AUDIO_VIDEO is sent as 3010.
     */
    public void publishLiveStreams(
            ArrayList<RCRTCOutputStream> streams,
            IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.PUBLISHLIVEAVSTREAM;
        ReportUtil.appTask(tag, "roomId", getRoomId());

        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO
                    && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                ReportUtil.appError(
                        tag,
                        2,
                        RTCErrorCode.ILLEGALSTATE,
                        "roomId",
                        new Object[] {mRoom != null ? mRoom.getRoomId() : "null"});
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callback);
                return;
            }

            // Null entries are skipped by this check and still sent with the list.
            if (mRoom != null && mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO) {
                for (RCRTCOutputStream stream : streams) {
                    if (stream != null && stream.getMediaType() != RCRTCMediaType.AUDIO) {
                        ReportUtil.appError(
                                ReportUtil.TAG.PUBLISHLIVEAVSTREAM,
                                2,
                                RTCErrorCode.RongRTCCodeParameterError,
                                "roomId",
                                new Object[] {mRoom != null ? mRoom.getRoomId() : "null"});
                        onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
                        return;
                    }
                }
            }
        }
        sendMessage(
                3010,
                streams,
                new RTCResultDataCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * Unlike publishLiveStreams, it never rejects video in LIVE_AUDIO; it filters it out. With
     * [mic, camera], LIVE_AUDIO sends [mic], while LIVE_AUDIO_VIDEO leaves audioStreams empty and
     * sends the full list. No empty-list check is made here.
     */
    public void publishDefaultLiveStreams(
            ArrayList<RCRTCOutputStream> defaultStreams,
            IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.PUBLISHLIVEAVSTREAM;
        ReportUtil.appTask(tag, "roomId", getRoomId());
        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO
                    && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                ReportUtil.appError(
                        tag,
                        2,
                        RTCErrorCode.ILLEGALSTATE,
                        "roomId",
                        new Object[] {mRoom != null ? mRoom.getRoomId() : "null"});
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callback);
                return;
            }

            ArrayList<RCRTCStream> audioStreams = new ArrayList<>();
            if (mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO) {
                for (RCRTCOutputStream stream : defaultStreams) {
                    if (stream != null && stream.getMediaType() == RCRTCMediaType.AUDIO) {
                        audioStreams.add(stream);
                    }
                }
            }

            // An empty audioStreams means either a LIVE_AUDIO_VIDEO room or a LIVE_AUDIO room with
            // no audio stream; in both cases the full list is sent.
            if (!audioStreams.isEmpty()) {
                sendMessage(
                        3010,
                        audioStreams,
                        new RTCResultDataCallbackWrapper(
                                callback, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, getRoomId()));
            } else {
                sendMessage(
                        3010,
                        defaultStreams,
                        new RTCResultDataCallbackWrapper(
                                callback, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, getRoomId()));
            }
        }
    }

    /**
     * An empty list fails before the room-type checks. After that the rules match
     * publishLiveStreams: a live room is required, and LIVE_AUDIO rejects any non-audio stream. A
     * valid list goes out as 3083.
     */
    public void unpublishLiveStreams(
            List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM;
        ReportUtil.appTask(tag, "roomId", getRoomId());
        if (checkStreams(streams, tag, callback)) return;

        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO
                    && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                ReportUtil.appError(
                        tag,
                        2,
                        RTCErrorCode.ILLEGALSTATE,
                        "roomId",
                        new Object[] {mRoom != null ? mRoom.getRoomId() : "null"});
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callback);
                return;
            }
            if (mRoom != null && mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO) {
                for (RCRTCOutputStream stream : streams) {
                    if (stream != null && stream.getMediaType() != RCRTCMediaType.AUDIO) {
                        ReportUtil.appError(
                                ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM,
                                2,
                                RTCErrorCode.RongRTCCodeParameterError,
                                "roomId",
                                new Object[] {mRoom != null ? mRoom.getRoomId() : "null"});
                        onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
                        return;
                    }
                }
            }
        }
        sendMessage(
                3083,
                streams,
                new RTCResultCallbackWrapper(
                        callback, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
    }

    /**
     * Filters like publishDefaultLiveStreams: in LIVE_AUDIO only the audio entries are
     * unpublished, and if none are found the full list is sent. Unlike the publish variant, an
     * empty input list fails first.
     */
    public void unpublishDefaultLiveStreams(
            List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM;
        ReportUtil.appTask(tag, "roomId", getRoomId());
        if (checkStreams(streams, tag, callback)) return;

        if (mRoom != null) {
            if (mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO_VIDEO
                    && mRoom.getRoomType() != RCRTCRoomType.LIVE_AUDIO) {
                ReportUtil.appError(
                        tag,
                        2,
                        RTCErrorCode.ILLEGALSTATE,
                        "roomId",
                        new Object[] {mRoom != null ? mRoom.getRoomId() : "null"});
                onFailedCallback(RTCErrorCode.ILLEGALSTATE, callback);
                return;
            }

            ArrayList<RCRTCStream> audioStreams = new ArrayList<>();
            if (mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO) {
                for (RCRTCOutputStream stream : streams) {
                    if (stream != null && stream.getMediaType() == RCRTCMediaType.AUDIO) {
                        audioStreams.add(stream);
                    }
                }
            }

            if (!audioStreams.isEmpty()) {
                sendMessage(
                        3083,
                        audioStreams,
                        new RTCResultCallbackWrapper(
                                callback, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
            } else {
                sendMessage(
                        3083,
                        streams,
                        new RTCResultCallbackWrapper(
                                callback, ReportUtil.TAG.UNPUBLISHLIVEAVSTREAM, getRoomId()));
            }
        }
    }

    /**
     * The stream list is reported before the empty check, so an empty request is still logged as a
     * task and then as an error.
     */
    public void subscribeStreams(
            List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.SUBSCRIBEAVSTREAM;
        ReportUtil.appTask(
                tag,
                "roomId|streams",
                getRoomId(),
                ReportUtil.resourceToString(streams));
        if (checkStreams(streams, tag, callback)) return;
        sendMessage(4000, streams, new RTCResultCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * Same shape as subscribeStreams, sent as 4040.
     */
    public void unsubscribeStreams(
            List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNSUBSCRIBEAVSTREAM;
        ReportUtil.appTask(
                tag,
                "roomId|streams",
                getRoomId(),
                ReportUtil.resourceToString(streams));
        if (checkStreams(streams, tag, callback)) return;
        sendMessage(4040, streams, new RTCResultCallbackWrapper(callback, tag, getRoomId()));
    }

    /**
     * A null stream fails with RongRTCCodeSubscribeNotExistResources. The wrapper carries only the
     * tag, with no room id.
     */
    public void switchStream(
            boolean isTinyStream, RCRTCInputStream stream, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL;
        ReportUtil.appTask(tag, "roomId|isTiny", getRoomId(), isTinyStream);

        if (stream == null) {
            ReportUtil.appError(tag, RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            onFailedCallback(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, callback);
            return;
        }
        sendMessage(3090, isTinyStream, stream, new RTCResultCallbackWrapper(callback, tag));
    }

    @Override
    public RCRTCRoom getRoom() {
        return mRoom;
    }

    /**
     * Returns "" when there is no room, so room id comparisons elsewhere see "" rather than null.
     */
    public String getRoomId() {
        return (mRoom != null) ? mRoom.getRoomId() : "";
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Only InRoomState counts. AudienceState and SwitchingState return false, which blocks every
     * multi-room call below.
     */
    public boolean isInRoom() {
        return getCurrentState() == mInRoomState;
    }

    @Override
    public EGLContext getEglContext() {
        EglBase.Context eglBaseContext = this.getEglBaseContext();
        // Only an EglBase14 context can supply an android.opengl.EGLContext; any other kind, or
        // none, returns null.
        if (eglBaseContext != null && eglBaseContext instanceof EglBase14.Context) {
            return ((EglBase14.Context) eglBaseContext).getEglContext();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls create a single EglBase; later calls return the
     * cached context.
     */
    @Override
    public synchronized EglBase.Context getEglBaseContext() {
        if (mEglContext == null) {
            mEglBase = EglBase.create();
            mEglContext = mEglBase.getEglBaseContext();
        }
        return mEglContext;
    }

    /**
     * A later call for the same source replaces the earlier override.
     */
    public void addAudioSource(EAudioSource source, int audioSource) {
        recordAudioSourceMap.put(source.getModule(), audioSource);
    }

    public void removeAudioSource(EAudioSource audioSource) {
        recordAudioSourceMap.remove(audioSource.getModule());
    }

    public int getRecordAudioSource() {
        // Only the HUAWEIEAR key is looked up. Without an override the value comes from mConfig.
        Integer source = recordAudioSourceMap.get(EAudioSource.HUAWEIEAR.getModule());
        if (source != null) {
            return source;
        } else {
            return mConfig.getAudioSource();
        }
    }

    public String getAppKey() {
        return this.mAppKey;
    }

    public RCRTCConfigImpl getRTCConfig() {
        return mConfig;
    }

    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return this.mDefaultAudioStream;
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return this.mDefaultVideoStream;
    }

    @Override
    public RCRTCScreenShareOutputStream getScreenShareVideoStream() {
        return screenShareOutputStream;
    }

    /**
     * Ignored while in InRoomState, so a change made during a session affects only a later join.
     */
    public void setEnableTinyStream(boolean enableTinyStream) {
        if (getCurrentState() != mInRoomState) {
            mEnableTinyStream = enableTinyStream;
        }
    }

    public Context getContext() {
        return this.mContext;
    }

    public boolean checkIsOnEngineThread() {
        Thread currentThread = Thread.currentThread();
        // Compares the caller with the state machine handler's looper thread. It only logs and
        // returns false; it never throws.
        if (currentThread != getHandler().getLooper().getThread()) {
            FinLog.e(
                    TAG,
                    "Current Thread is " + currentThread.getName() + ", Not on Engine thread!");
            return false;
        }
        return true;
    }

    /**
     * Synchronized so that two first-time callers cannot each create and store a different id. The
     * id is created once, stored in the session store, and reused on later runs.
     */
    public synchronized String getClientId() {
        String clientId = RongRTCSessionManager.getInstance().getString("RongRTC_uuid");
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID22.getUUID22();
            RongRTCSessionManager.getInstance().put("RongRTC_uuid", clientId);
        }
        return clientId;
    }

    /**
     * These three getters feed HardwareTestManager in init and fall back to server defaults until
     * mConfig is set.
     */
    public int getAudioSource() {
        return mConfig != null ? mConfig.getAudioSource() : RCServerConfig.getAudioSource();
    }

    public int getAudioSampleRate() {
        return mConfig != null
                ? mConfig.getAudioSampleRate()
                : RCServerConfig.getAudioSampleRate();
    }

    public boolean isStereo() {
        return mConfig != null ? mConfig.isStereo() : RCServerConfig.isStereo();
    }

    /**
     * Passes null audio extra params and so also blocks until init completes or times out.
     */
    @Override
    public void init(Context context, RCRTCConfig rtcConfig) {
        init(context, rtcConfig, null);
    }

    /**
     * Null until the default microphone stream exists.
     */
    @Override
    public IAudioEffectManager getAudioEffectManager() {
        return mDefaultAudioStream != null ? mDefaultAudioStream.getAudioEffectManager() : null;
    }

    /**
     * Sends 3050 with no data; the current state decides what to resize.
     */
    public void changeVideoSize() {
        sendMessage(3050);
    }

    /**
     * Returns null rather than throwing. The tag must be alphanumeric and not the reserved default
     * tag, and mUserId must already be set. The same log message is used even when only mUserId is
     * missing.
     */
    @Override
    public RCRTCVideoOutputStream createVideoStream(
            String tag, RCRTCVideoStreamConfig videoStreamConfig) {
        if (TextUtils.isEmpty(tag)
                || !tag.matches(STREAM_TAG_REGEX)
                || "RongCloudRTC".equals(tag)
                || TextUtils.isEmpty(mUserId)) {
            FinLog.e(
                    TAG,
                    "stream tag is illegal, it must be : [A-Za-z0-9]");
            return null;
        } else {
            RCVideoOutStreamImpl videoOutputStream = new RCVideoOutStreamImpl(tag, mUserId);
            videoOutputStream.setVideoConfig(videoStreamConfig);
            return videoOutputStream;
        }
    }

    /**
     * Adds more preconditions to the tag checks: a context, a path, mConfig and the default audio
     * stream must all be present. Any missing value returns null with the tag log message.
     */
    @Override
    public RCRTCFileVideoOutputStream createFileVideoOutputStream(
            String path,
            boolean loop,
            boolean mute,
            String tag,
            RCRTCVideoStreamConfig videoStreamConfig) {
        if (TextUtils.isEmpty(tag)
                || !tag.matches(STREAM_TAG_REGEX)
                || "RongCloudRTC".equals(tag)
                || TextUtils.isEmpty(mUserId)
                || mContext == null
                || TextUtils.isEmpty(path)
                || mConfig == null
                || mDefaultAudioStream == null) {
            FinLog.e(
                    TAG,
                    "stream tag is illegal, it must be : [A-Za-z0-9]");
            return null;
        } else {
            // The default audio stream and config are handed to the file stream at creation time.
            RCFileVideoOutStreamImpl fileVideoOutputStream =
                    new RCFileVideoOutStreamImpl(
                            mContext, path, loop, mute, tag, mUserId, mConfig, mDefaultAudioStream);
            fileVideoOutputStream.setVideoConfig(videoStreamConfig);
            return fileVideoOutputStream;
        }
    }

    /** 针对IM的连接状态进行更新 */
    public void onIMConnectChanged(ConnectionStatus status) {
        // SignalManager hears every status change first. Only sign-out and kick lead to 1011, and
        // only CONNECTED leads to 1012; every other status stops here.
        SignalManager.getInstance().onIMConnectChanged(status);
        if (status == ConnectionStatus.SIGN_OUT
                || ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT == status) {
            sendMessage(1011, status);
        } else if (status == ConnectionStatus.CONNECTED){
            sendMessage(1012);
        }
    }

    /**
     * The first report only stores a value. A later report sends 8000 when it differs from the
     * stored one and is not NONE. A NONE report is stored without sending, so the next non-NONE
     * report counts as a change.
     */
    public void onNetStateChanged(NetState netState) {
        FinLog.v(TAG, "onNetStateChanged state = " + netState);
        if (this.mNetState != null && this.mNetState != netState && netState != NetState.NONE) {
            sendMessage(8000, netState);
        }
        this.mNetState = netState;
    }

    /**
     * Reports the login, then sends userId and token as message 1010.
     */
    public void onIMLogin(String userId, String token) {
        ReportUtil.libStatus(ReportUtil.TAG.IMLOGIN, "userId", userId);
        sendMessage(1010, userId, token);
    }

    /**
     * Reports first-frame data for a remote stream, then sends the stream and media type as 5052.
     */
    public void onReportFirstFrame(RCRTCInputStream inputStream, RCRTCMediaType mediaType) {
        ReportUtil.libStatus(
                ReportUtil.TAG.ONFIRSTFRAME,
                "roomId|streamId|mediaType|tag",
                getRoomId(),
                inputStream.getStreamId(),
                mediaType.getValue(),
                inputStream.getTag());
        sendMessage(5052, inputStream, mediaType);
    }

    /**
     * exception must not be null because its message is read for the report before 3302 is sent.
     */
    public void onCreateEglFailed(String streamId, String tag, Exception exception) {
        ReportUtil.libStatus(
                ReportUtil.TAG.CREATEEGLFAILED,
                "roomId|uid|tag|desc",
                getRoomId(),
                streamId,
                tag,
                exception.getMessage());
        sendMessage(3302, streamId, tag, exception);
    }

    /**
     * Reports the first rendered frame, then sends the stream id and tag as message 3301.
     */
    public void onFirstFrameRendered(String streamId, String tag) {
        ReportUtil.libStatus(
                ReportUtil.TAG.ONFIRSTFRAME,
                "roomId|uid|tag",
                getRoomId(),
                streamId,
                tag);
        sendMessage(3301, streamId, tag);
    }

    /**
     * Each incoming IM message is sent as 7000 without filtering; the states decide what to act
     * on.
     */
    public void onReceivedMessage(final Message message) {
        sendMessage(7000, message);
    }

    /**
     * Tasks run one at a time on the callback thread in the order posted; a null task is accepted
     * and skipped when it runs.
     */
    public void postCallback(Runnable task) {
        mCallbackHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (task != null) {
                            task.run();
                        }
                    }
                });
    }

    /**
     * No null guard; task goes straight to the main looper.
     */
    public void postUIThread(Runnable task) {
        mUIHandler.post(task);
    }

    public RCEngineEventListenerWrapper getEngineEventListener() {
        return engineEventListenerWrapper;
    }

    /**
     * Reported even when no listener wrapper is set; the wrapper decides which thread runs the
     * listener.
     */
    public void engineLocalVideoEventNotify(final RCRTCVideoEventCode videoEventCode) {
        ReportUtil.libStatus(
                ReportUtil.TAG.VIDEOVIEW_STATUS,
                "status",
                videoEventCode);
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.onLocalVideoEventNotify(videoEventCode);
        }
    }

    /**
     * Same pattern as the video variant: report first, then forward if a wrapper exists.
     */
    public void engineLocalAudioEventNotify(final RCRTCAudioEventCode audioEventCode) {
        ReportUtil.libStatus(
                ReportUtil.TAG.AUDIORECORDSTATUS,
                "status",
                audioEventCode);
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.onLocalAudioEventNotify(audioEventCode);
        }
    }

    /**
     * Not reported; forwarded only when a wrapper exists.
     */
    public void engineError(RTCErrorCode errorCode) {
        if (engineEventListenerWrapper != null) {
            engineEventListenerWrapper.onError(errorCode);
        }
    }

    /**
     * Two paths. Without an initialised route manager the system AudioManager is switched directly
     * on the caller's thread. Otherwise the change is posted to the audio route thread.
     */
    @Override
    public void enableSpeaker(final boolean enable) {
        ReportUtil.TAG tag = ReportUtil.TAG.USESPEAKER;
        ReportUtil.appStatus(tag, "useSpeaker ", enable);
        // The system AudioManager needs mContext, so before init this path only reports an error.
        if (!RCRTCAudioRouteManager.getInstance().hasInit()) {
            // 不使用AudioRouteManager,走简单声音输出方式
            AudioManager manager = getAudioManager();
            if (manager != null) {
                manager.setSpeakerphoneOn(enable);
            } else {
                ReportUtil.appError(tag, "code|desc", -1, "AudioManager is Null");
            }
        } else {
            // Posted so that route manager calls run in order on their own thread.
            if (mAudioRouteHandler != null) {
                mAudioRouteHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                RTCAudioRouteManagerImpl.getInstance().setSpeakerphoneOn(enable);
                            }
                        });
            } else {
                ReportUtil.appError(tag, "code|desc", -1, "AudioRouteHandler is Null");
            }
        }
    }

    /**
     * Returns null when mContext is unset; enableSpeaker checks for that.
     */
    private AudioManager getAudioManager() {
        if (mContext == null) {
            return null;
        }
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A null callback is dropped at once. Otherwise onSuccess runs later on the callback thread,
     * never inside this call.
     */
    public void onSuccessCallback(final IRCRTCResultCallback callback) {
        if (callback == null) {
            return;
        }
        postCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
    }

    /**
     * data is captured at call time; a null callbackData is dropped.
     */
    public void onSuccessCallback(
            final Object data, final IRCRTCResultDataCallback callbackData) {
        if (callbackData == null) {
            return;
        }
        postCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        callbackData.onSuccess(data);
                    }
                });
    }

    /**
     * Both the callback and the error code are needed; if either is null nothing is posted.
     */
    public void onFailedCallback(
            final RTCErrorCode errorCode, final IRCRTCFailedCallback callback) {
        if (callback == null || errorCode == null) {
            return;
        }
        postCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                });
    }

    /**
     * Posts onKicked to the callback thread; a null callback is ignored.
     */
    public void onKickedCallback(IRCRTCKickedCallback callback) {
        if (callback == null) {
            return;
        }
        postCallback(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onKicked();
                        }
                    }
                });
    }

    /**
     * Returns true when the list is empty according to RongRTCUtils.isEmpty, after posting a
     * parameter error and reporting it. Callers must return when it is true.
     */
    @SuppressWarnings("unchecked")
    private boolean checkStreams(
            List streams,
            ReportUtil.TAG tag,
            IRCRTCResultCallback callback) {
        if (RongRTCUtils.isEmpty(streams)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            ReportUtil.appError(
                    tag,
                    2,
                    RTCErrorCode.RongRTCCodeParameterError,
                    "roomId",
                    mRoom != null ? mRoom.getRoomId() : "null");
            return true;
        }
        return false;
    }

    /**
     * Needs the main room joined and a target room different from it. Failures call the callback
     * directly on the caller's thread. A new invite session id is created for each request and
     * sent as message 2073 with the other arguments.
     */
    public void requestJoinOtherRoom(
            String inviteRoomID,
            String inviteUserID,
            int callTimeout,
            boolean needPermit,
            String userData,
            IRCRTCResultCallback callback) {
        if (!isInRoom()) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.REQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code"),
                    inviteRoomID,
                    inviteUserID,
                    RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }
        // Compared with getRoomId, which is the main room's id because isInRoom has already
        // passed.
        if (TextUtils.equals(inviteRoomID, getRoomId())) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.REQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code"),
                    inviteRoomID,
                    inviteUserID,
                    RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }

        // Created here, not in the state, so the id is fixed before the message is queued.
        String inviteSessionId = RongRTCUtils.createInviteSessionId();
        // 调用请求加房间
        sendMessage(
                2073,
                inviteRoomID,
                inviteUserID,
                callTimeout,
                needPermit,
                inviteSessionId,
                userData,
                new RTCResultCallbackWrapper(callback, false));
    }

    /**
     * The same-room check runs before the in-room check here, unlike the request and response
     * methods. The pending invite is looked up by invitee user id, and its session id is sent with
     * 2074.
     */
    public void cancelRequestJoinOtherRoom(
            String inviterRoomId,
            String inviteeUserId,
            String cancelReason,
            String userData,
            IRCRTCResultCallback callback) {
        if (TextUtils.equals(inviterRoomId, getRoomId())) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    userData,
                    inviterRoomId,
                    inviteeUserId,
                    RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        if (!isInRoom()) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    userData,
                    inviterRoomId,
                    inviteeUserId,
                    RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }

        // Entries are keyed by invitee user id, so the most recent entry stored for that user
        // decides which invitation is cancelled.
        InviteMessageElement.InviteTimeoutStatistics inviteTimeout =
                mInRoomState.getMultiRoomManager().getInviteMessageElement().get(inviteeUserId);

        String finalInviteId =
                inviteTimeout != null ? inviteTimeout.getInviteSessionId() : "";
        // A missing entry and an entry with an empty session id both fail with
        // CANCELLED_INVITATION_DOES_NOT_EXIST.
        if (TextUtils.isEmpty(finalInviteId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    userData,
                    inviterRoomId,
                    inviteeUserId,
                    RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST.getValue());
            return;
        }
        sendMessage(2074,
                inviterRoomId,
                inviteeUserId,
                finalInviteId,
                cancelReason,
                new RTCResultCallbackWrapper(callback, false));
    }

    /**
     * The stored invite notification from the inviter supplies the session id and invite info for
     * 2075. Accepting and declining follow the same path.
     */
    public void responseJoinOtherRoom(
            String inviterRoomID,
            String inviterUserID,
            boolean isAccept,
            boolean acceptAlsoInvite,
            String userData,
            IRCRTCResultCallback callback) {

        if (!isInRoom()) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "code"),
                    inviterRoomID,
                    inviterUserID,
                    RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }

        if (TextUtils.equals(inviterRoomID, getRoomId())) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "code"),
                    inviterRoomID,
                    inviterUserID,
                    RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        // Looked up by inviter user id; without an entry there is nothing to respond to.
        InviteMessage inviteMsg =
                mInRoomState.getMultiRoomManager().getInviteNotifyMessageElement()
                        .get(inviterUserID);
        // The message needs a session id and invite info; otherwise the call fails with
        // RESPONDING_INVITATION_DOES_NOT_EXIST.
        if (inviteMsg != null
                && !TextUtils.isEmpty(inviteMsg.getInviteSessionId())
                && inviteMsg.getInviteInfo() != null) {

            String inviteSessionId = inviteMsg.getInviteSessionId();
            InviteInfo inviteInfo = inviteMsg.getInviteInfo();
            // 调用请求加房间
            sendMessage(
                    2075,
                    inviterRoomID,
                    inviterUserID,
                    isAccept,
                    acceptAlsoInvite,
                    inviteSessionId,
                    inviteInfo,
                    userData,
                    new RTCResultCallbackWrapper(callback, false));
        } else {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST);
            }
            ReportUtil.appError(
                    ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "code"),
                    inviterRoomID,
                    inviterUserID,
                    RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST.getValue());
        }
    }

    /**
     * The checks run in order: an empty id, not being in the main room, then the id matching the
     * main room. Each failure calls the callback directly. Only a passing call sends 2070.
     */
    @Override
    public void joinOtherRoom(String otherRoomID, IRCRTCResultDataCallback<RCRTCOtherRoom> callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.JOINOTHERROOM;
        ReportUtil.appTask(tag, "otherRoomId", otherRoomID);
        if (TextUtils.isEmpty(otherRoomID)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(
                    tag,
                    "otherRoomId|code",
                    otherRoomID,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        if (!isInRoom()) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            }
            ReportUtil.appError(
                    tag,
                    "otherRoomId|code",
                    otherRoomID,
                    RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }

        if (TextUtils.equals(getRoomId(), otherRoomID)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            }
            ReportUtil.appError(
                    tag,
                    "otherRoomId|code",
                    otherRoomID,
                    RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }

        sendMessage(
                2070,
                otherRoomID,
                new RTCResultDataCallbackWrapper(callback, false));
    }

    /**
     * Validation matches joinOtherRoom, and isDestroy is passed through unchanged with message
     * 2072.
     */
    @Override
    public void leaveOtherRoom(String otherRoomID, boolean isDestroy, IRCRTCResultCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.LEAVEOTHERROOM;
        ReportUtil.appTask(tag, "otherRoomId|notifyFinished", otherRoomID, isDestroy);
        if (TextUtils.isEmpty(otherRoomID)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(
                    tag,
                    "otherRoomId|notifyFinished|code",
                    otherRoomID,
                    isDestroy,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        if (!isInRoom()) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.NOT_JOINED_MAIN_ROOM);
            }
            ReportUtil.appError(
                    tag,
                    "otherRoomId|notifyFinished|code",
                    otherRoomID,
                    isDestroy,
                    RTCErrorCode.NOT_JOINED_MAIN_ROOM.getValue());
            return;
        }

        if (TextUtils.equals(getRoomId(), otherRoomID)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM);
            }
            ReportUtil.appError(
                    tag,
                    "otherRoomId|notifyFinished|code",
                    otherRoomID,
                    isDestroy,
                    RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM.getValue());
            return;
        }
        sendMessage(
                2072,
                otherRoomID,
                isDestroy,
                new RTCResultCallbackWrapper(callback, false));
    }

    /**
     * Used only for reports. A null or empty list gives "", and ["a","b"] gives the JSON text
     * ["a","b"].
     */
    private String AttributeListtoString(List<String> list) {
        String str = "";
        if (list != null && !list.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (String s : list) {
                jsonArray.put(s);
            }
            str = jsonArray.toString();
        }
        return str;
    }

    /**
     * stream must not be null: its media type is read for the report and its state is set before
     * sending.
     */
    public void modifyResource(RCOutputStreamImpl stream, boolean closed) {
        ReportUtil.appOperate(
                ReportUtil.TAG.MODIFYRESOURCE,
                "media|isOpen",
                stream.getMediaType().getDescription(),
                !closed);
        // The state is set on the calling thread before 3100 is queued, so readers see DISABLED or
        // NORMAL at once. closed=true means DISABLED.
        stream.setResourceState(closed ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL);
        sendMessage(3100, stream, closed);
    }

    /**
     * False until mConfig is set, which also blocks startEchoTest.
     */
    public boolean isMicrophoneEnabled() {
        return mConfig != null ? mConfig.isMicrophoneEnable() : false;
    }
}
