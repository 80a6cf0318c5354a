/*
 * Local-side counterpart of IRCRTCVideoInputFrameListener.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

public interface IRCRTCVideoOutputFrameListener {
    /**
     * Returns the frame to send instead, or null to keep the captured one.
     */
    RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame videoFrame);
}
