package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

/**
 * Engine settings passed to init. Values not set here come from the server configuration.
 */
public abstract class RCRTCConfig {

    public static class Builder {
        private final RCRTCConfigImpl config = new RCRTCConfigImpl();

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder enableMicrophone(boolean enable) {
            config.setMicrophoneEnable(enable);
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            config.audioSource.setLocalValue(audioSource);
            return this;
        }

        public Builder setAudioSampleRate(int sampleRate) {
            config.audioSampleRate.setLocalValue(sampleRate);
            return this;
        }

        public Builder enableStereo(boolean stereo) {
            config.stereo.setLocalValue(stereo);
            return this;
        }

        public Builder setAudioBitrate(int bitrate) {
            config.audioBitrate.setLocalValue(bitrate);
            return this;
        }

        public Builder setAudioCodecType(RCRTCParamsType.AudioCodecType codecType) {
            config.audioCodecType.setLocalValue(codecType);
            return this;
        }

        public Builder enableAutoReconnect(boolean enable) {
            config.setAutoReconnect(enable);
            return this;
        }

        public Builder enableSRTP(boolean enable) {
            config.setSRTPEnable(enable);
            return this;
        }

        public Builder enableAudioEncryption(boolean enable) {
            config.setAudioEncryptionEnable(enable);
            return this;
        }

        public Builder enableVideoEncryption(boolean enable) {
            config.setVideoEncryptionEnable(enable);
            return this;
        }

        public Builder enableLowLatencyRecording(boolean enable) {
            config.setLowLatencyRecordingEnabled(enable);
            return this;
        }

        public RCRTCConfig build() {
            return config;
        }
    }
}
