/*
 * Declares the screen-sharing stream, whose start reports through a callback.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;

public interface RCRTCScreenShareOutputStream extends RCRTCVideoOutputStream {

    void startCaptureScreen(IRCRTCResultCallback callback);

    void stopCaptureScreen();
}
