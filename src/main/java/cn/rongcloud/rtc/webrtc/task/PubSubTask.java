/*
 * Wraps one pub/sub job so that every outcome reaches its callback in one standard form. run calls
 * the subclass's handleTask and turns a thrown RuntimeException or a null result into
 * UnknownError. It then sends the result to whichever callback interface the stored object
 * implements. onFailed is package-private so the queue can cancel a task without running it.
 */
package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * One blocking pub/sub job. The queue's worker thread runs handleTask and then gives the outcome to
 * the callback: onFailed(code), onSuccess(data) for a data callback, onSuccess() otherwise.
 */
public abstract class PubSubTask {

    private static final String TAG = "PubSubTask";

    /**
     * Typed as Object so that any of the three callback interfaces fits; onFailed and onSuccess
     * pick the method with instanceof checks, and an object that implements none of them is never
     * told anything.
     */
    private final Object callback;

    public PubSubTask(Object callback) {
        this.callback = callback;
    }

    /**
     * May block, since it runs on the queue's worker thread and not the caller's; returning null
     * has the same effect as failing with UnknownError.
     */
    public abstract AsyncResult handleTask();

    void run() {
        AsyncResult result;
        try {
            result = handleTask();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "handleTask failed: " + e);
            result = AsyncResult.create(RTCErrorCode.UnknownError).getResult();
        }
        if (result == null) {
            result = AsyncResult.create(RTCErrorCode.UnknownError).getResult();
        }
        if (result.isFailed()) {
            onFailed(result.getErrorCode());
        } else {
            onSuccess(result.getData());
        }
    }

    /**
     * An object that implements only the success interfaces gets nothing on failure or cancel.
     */
    void onFailed(RTCErrorCode errorCode) {
        if (callback instanceof IRCRTCFailedCallback) {
            ((IRCRTCFailedCallback) callback).onFailed(errorCode);
        }
    }

    @SuppressWarnings("unchecked")
    private void onSuccess(Object data) {
        // The data callback is checked first, so an object that is both kinds gets only
        // onSuccess(data).
        if (callback instanceof IRCRTCResultDataCallback) {
            ((IRCRTCResultDataCallback) callback).onSuccess(data);
        } else if (callback instanceof IRCRTCResultCallback) {
            ((IRCRTCResultCallback) callback).onSuccess();
        }
    }
}
