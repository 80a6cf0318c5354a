/*
 * Reports when sending a video output stream starts and completes. onFailed carries neither the
 * stream nor an error code.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;

public interface IRCRTCOnStreamSendListener {
    void onStart(RCRTCVideoOutputStream stream);

    void onComplete(RCRTCVideoOutputStream stream);

    void onFailed();
}
