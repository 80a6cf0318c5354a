/*
 * Declares a received audio stream that passes its audio data to a registered listener.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;

public interface RCRTCAudioInputStream extends RCRTCInputStream {

    void setAudioDataListener(IRCRTCAudioDataListener listener);
}
