/*
 * Declares a video stream sent from a file, with a listener for its sending.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;

public interface RCRTCFileVideoOutputStream extends RCRTCVideoOutputStream {

    void setOnSendListener(IRCRTCOnStreamSendListener listener);
}
