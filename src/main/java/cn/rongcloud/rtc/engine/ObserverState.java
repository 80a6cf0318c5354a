package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * 状态：不加入房间，观看直播地址
 */
public class ObserverState extends AbstractBaseState {
    private static final String TAG = "ObserverState";

    public ObserverState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        switch (msg.what) {
            case 5000:
                FinLog.e(TAG, "subscribeLiveStream is not available, url: " + objectWraper.getData(0));
                onFailedCallback(RTCErrorCode.UnknownError, (IRCRTCFailedCallback) objectWraper.getData(2));
                transitionTo(mEngine.mIdleState);
                break;
            case 5010:
                onFailedCallback(RTCErrorCode.UnknownError, (IRCRTCFailedCallback) objectWraper.getData(1));
                transitionTo(mEngine.mIdleState);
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
