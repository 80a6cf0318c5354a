/*
 * Receives audio frames to read; nothing goes back to the engine.
 */
package cn.rongcloud.rtc.wrapper.listener;

import cn.rongcloud.rtc.wrapper.module.RCRTCIWAudioFrame;

public interface RCRTCIWOnReadableAudioFrameListener {

    void onAudioFrame(RCRTCIWAudioFrame frame);
}
