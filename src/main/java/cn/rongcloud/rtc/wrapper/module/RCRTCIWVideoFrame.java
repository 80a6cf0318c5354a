/*
 * Wraps a remote video frame from the engine, holding the same object with no pixel copy.
 */
package cn.rongcloud.rtc.wrapper.module;

import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;

public class RCRTCIWVideoFrame {

    private final RCRTCRemoteVideoFrame frame;

    public RCRTCIWVideoFrame(RCRTCRemoteVideoFrame frame) {
        this.frame = frame;
    }

    public RCRTCRemoteVideoFrame getFrame() {
        return frame;
    }
}
