/*
 * Declares the microphone's outgoing stream, exposing only the audio quality it uses.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;

public interface RCRTCMicOutputStream extends RCRTCOutputStream {

    RCRTCParamsType.AudioQuality getAudioQuality();
}
