/*
 * Receives remote video frames to read, each wrapped as RCRTCIWVideoFrame.
 */
package cn.rongcloud.rtc.wrapper.listener;

import cn.rongcloud.rtc.wrapper.module.RCRTCIWVideoFrame;

public interface RCRTCIWOnReadableVideoFrameListener {

    void onVideoFrame(RCRTCIWVideoFrame frame);
}
