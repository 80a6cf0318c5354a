/*
 * The failure half shared by the result callbacks, which carries an RTCErrorCode.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface IRCRTCFailedCallback {
    void onFailed(RTCErrorCode errorCode);
}
