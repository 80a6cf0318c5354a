/*
 * Completion callback that delivers a result value on success.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public abstract class IRCRTCResultDataCallback<T> implements IRCRTCFailedCallback {

    public abstract void onSuccess(T data);

    /**
     * Unless overridden, this discards the data and forwards the error to onFailed(errorCode).
     */
    public void onFailed(T data, RTCErrorCode errorCode) {
        onFailed(errorCode);
    }
}
