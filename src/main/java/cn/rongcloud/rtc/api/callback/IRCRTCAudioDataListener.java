/*
 * Hooks raw audio frames; RCRTCRoom.setRemoteAudioDataListener installs it for remote audio.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCAudioFrame;

public interface IRCRTCAudioDataListener {
    /**
     * Returns the bytes to use instead of the frame's, or null to keep them.
     */
    byte[] onAudioFrame(RCRTCAudioFrame audioFrame);
}
