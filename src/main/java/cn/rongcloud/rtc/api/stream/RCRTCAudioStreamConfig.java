/*
 * Describes the audio processing settings for an outgoing stream as read-only getters. The nested
 * builder offers three fixed presets, each returning an RCAudioStreamConfigImpl built from
 * hardcoded arguments. The presets differ only in scenario, high-pass filter, echo mode, noise
 * level and AGC flag.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;

public abstract class RCRTCAudioStreamConfig {

    public abstract RCRTCParamsType.AudioScenario getAudioEFCTMode();

    public abstract boolean isHighPassFilters();

    public abstract RCRTCParamsType.AECMode getEchoCancel();

    public abstract boolean isEchoFilter();

    public abstract RCRTCParamsType.NSMode getNoiseSuppression();

    public abstract RCRTCParamsType.NSLevel getNoiseSuppressionLevel();

    public abstract boolean isAGCControl();

    public abstract int getAGCTargetdbov();

    public abstract int getAgcCompression();

    public abstract boolean isPreAmplifier();

    public abstract float getPreAmplifierLevel();

    public static class Builder {

        public static Builder create() {
            // Each call returns a new builder; it holds no state, so any instance builds the same
            // presets.
            return new Builder();
        }

        public RCRTCAudioStreamConfig buildDefaultMode() {
            // The only preset with the high-pass filter and AGC on and a moderate noise level;
            // both music presets turn those off and use the low level.
            return new RCAudioStreamConfigImpl(RCRTCParamsType.AudioScenario.DEFAULT, true,
                    RCRTCParamsType.AECMode.AEC_MODE2, false, RCRTCParamsType.NSMode.NS_MODE0,
                    RCRTCParamsType.NSLevel.NS_MODERATE, true, -3, 9, true, 1.0f);
        }

        public RCRTCAudioStreamConfig buildMusicChatRoomMode() {
            return new RCAudioStreamConfigImpl(RCRTCParamsType.AudioScenario.MUSIC_CHATROOM, false,
                    RCRTCParamsType.AECMode.AEC_MODE2, false, RCRTCParamsType.NSMode.NS_MODE0,
                    RCRTCParamsType.NSLevel.NS_LOW, false, -3, 9, true, 1.0f);
        }

        /**
         * Same as the chat-room preset except for the scenario and the use of AEC_MODE1 instead of
         * AEC_MODE2.
         */
        public RCRTCAudioStreamConfig buildMusicClassRoomMode() {
            return new RCAudioStreamConfigImpl(RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM, false,
                    RCRTCParamsType.AECMode.AEC_MODE1, false, RCRTCParamsType.NSMode.NS_MODE0,
                    RCRTCParamsType.NSLevel.NS_LOW, false, -3, 9, true, 1.0f);
        }
    }
}
