/*
 * Plain completion callback: onSuccess with no data, or onFailed with an error code.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCResultCallback extends IRCRTCFailedCallback {
    void onSuccess();
}
