/*
 * A video frame type that adds nothing to RCRTCVideoFrame beyond being its own class.
 */
package cn.rongcloud.rtc.base;

public class RCRTCRemoteVideoFrame extends RCRTCVideoFrame {

    public RCRTCRemoteVideoFrame() {
    }
}
