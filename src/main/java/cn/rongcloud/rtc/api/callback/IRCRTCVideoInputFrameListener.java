/*
 * Receives remote video frames and returns nothing, unlike the output-frame listener, so it never
 * supplies a replacement frame.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;

public interface IRCRTCVideoInputFrameListener {
    void onFrame(RCRTCRemoteVideoFrame videoFrame);
}
