/*
 * Forwards engine events to a replaceable listener on the thread of a given Handler. Each event
 * method wraps the call in a Runnable and hands it to postCallbackThread. The listener is checked
 * once when the event is posted and again when it runs. So a listener cleared between those two
 * points receives nothing. An event posted before a setEventsListener swap reaches the new
 * listener.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * 事件回调包装类
 * <p>
 * RTC 中引擎状态的变更都可以通过 {@link IRCRTCEngineEventListener} 中的回调方法获得。
 */
public class RCEngineEventListenerWrapper extends IRCRTCEngineEventListener {
    private IRCRTCEngineEventListener engineEventListener;
    private Handler mCallBackHandler;

    /**
     * @param callBackHandler 执行回调的 Handler
     * @param engineEventListener 事件回调
     */
    public RCEngineEventListenerWrapper(Handler callBackHandler, IRCRTCEngineEventListener engineEventListener) {
        this.engineEventListener = engineEventListener;
        this.mCallBackHandler = callBackHandler;
    }

    /**
     * Events are dropped, not queued, while no listener is set and once release() has run. The
     * callback runs later on the handler's thread, not the caller's.
     */
    private void postCallbackThread(Runnable runnable) {
        // The handler is read once so the null check and the post use the same reference, even if
        // release() clears the field meanwhile.
        Handler handler = mCallBackHandler;
        if (this.engineEventListener != null && handler != null) {
            handler.post(runnable);
        }
    }

    public void onError(final RTCErrorCode errorCode) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time because release() may have cleared the listener after
                // the post.
                if (engineEventListener != null) {
                    engineEventListener.onError(errorCode);
                }
            }
        });
    }

    public void onKicked(final String roomId, final RCRTCParamsType.RCRTCKickedReason kickedReason) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                if (engineEventListener != null) {
                    engineEventListener.onKicked(roomId, kickedReason);
                }
            }
        });
    }

    public void onLocalAudioEventNotify(final RCRTCAudioEventCode event) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                // A local copy means the check and the call use the same reference; onError and
                // onKicked read the field twice instead.
                IRCRTCEngineEventListener listener = engineEventListener;
                if (null != listener)
                    listener.onLocalAudioEventNotify(event);
            }
        });
    }

    public void onLocalVideoEventNotify(final RCRTCVideoEventCode event) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                IRCRTCEngineEventListener listener = engineEventListener;
                if (null != listener)
                    listener.onLocalVideoEventNotify(event);
            }
        });
    }

    public void release() {
        // Runnables already posted still run but find no listener; later events are not posted at
        // all.
        mCallBackHandler = null;
        engineEventListener = null;
    }

    /**
     * Null pauses delivery but keeps the handler, so a later non-null listener resumes it; after
     * release() it does not resume.
     */
    public void setEventsListener(IRCRTCEngineEventListener engineEventListener) {
        this.engineEventListener = engineEventListener;
    }
}
