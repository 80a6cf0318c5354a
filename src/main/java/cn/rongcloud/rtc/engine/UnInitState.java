package cn.rongcloud.rtc.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Message;

import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.signal.SignalEventListener;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.ModuleManager;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 状态：引擎未初始化
 */
public class UnInitState extends AbstractBaseState {
    private static final String TAG = "UnInitState";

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
            case 1000:
                try {
                    init((Context) objectWraper.getData(0),
                            (RCRTCConfigImpl) objectWraper.getData(1),
                            (RCAudioStreamConfigImpl) objectWraper.getData(2));
                } catch (RuntimeException e) {
                    FinLog.e(TAG, "init failed: " + e);
                }
                transitionTo(mEngine.mIdleState);
                notifyAndReInitCountDownLatch();
                return true;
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
        mEngine.mAudioConfig = audioConfig;
        mEngine.initFaceBeautyPlugin(context);
        mEngine.initVoiceBeautyPlugin(context);
        if (!mCallInited) {
            mMessageRouter = new ModuleManager.MessageRouter() {
                @Override
                public void onReceived(io.rong.imlib.model.Message message) {
                    mEngine.onReceivedMessage(message);
                }
            };
            ModuleManager.addMessageRouter(mMessageRouter);
            mCallInited = true;
        }
    }

    public boolean waitIniComplete(long timeoutMs) throws InterruptedException {
        return mInitSemaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void notifyAndReInitCountDownLatch() {
        mInitSemaphore.release();
    }

    /**
     * The IM user signed out or was logged in elsewhere: the engine forgets the IM identity.
     */
    public void imSignOut() {
        FinLog.d(TAG, "imSignOut: " + mEngine.mUserId);
        mEngine.mUserId = null;
        mEngine.mToken = null;
    }
}
