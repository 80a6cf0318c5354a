package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * 状态：引擎已初始化，未加入房间
 */
public class IdleState extends AbstractBaseState {
    private static final String TAG = "IdleState";

    public IdleState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        switch (msg.what) {
            case 1010:
                mEngine.mUserId = (String) objectWraper.getData(0);
                mEngine.mToken = (String) objectWraper.getData(1);
                break;
            case 2000:
                FinLog.e(TAG, "joinRoom is not available, roomId: " + objectWraper.getData(0));
                onFailedCallback(RTCErrorCode.UnknownError, (IRCRTCFailedCallback) objectWraper.getData(2));
                break;
            case 2010:
                if (mEngine.mRTCCore != null) {
                    mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) objectWraper.getData());
                }
                break;
            case 2011:
                if (mEngine.mRTCCore != null) {
                    mEngine.mRTCCore.setRTCStatusReportListener(null);
                }
                break;
            case 2101:
            case 2102:
                FinLog.d(TAG, "echo test: " + msg.what);
                break;
            case 5000:
                mEngine.deferMessage(msg);
                transitionTo(mEngine.mObserverState);
                break;
            case 10000:
                mEngine.deferMessage(msg);
                transitionTo(mEngine.mDisConnectingState);
                break;
            default:
                return false;
        }
        return true;
    }
}
