/*
 * Holds the engine's settings. The five audio values are resolved at every read from three layers:
 * the app's own value, then the server's, then the built-in default. updateServerConfig copies the
 * server layer in from RCServerConfig. The remaining flags are fixed constants, except
 * autoReconnect.
 */
package cn.rongcloud.rtc.center.config;

import android.media.MediaRecorder;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

/**
 * Engine settings. The audio values the server also configures are kept as {@link ConfigValue}s:
 * a value set by the app wins over the server's, which wins over the built-in default.
 */
public class RCRTCConfigImpl extends RCRTCConfig {

    public final ConfigValue<Integer> audioSource = new ConfigValue<>(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    /**
     * Example: if the app sets nothing and the server sends 16000, reads give 16000; after the app
     * sets 44100, reads give 44100.
     */
    public final ConfigValue<Integer> audioSampleRate = new ConfigValue<>(48000);
    public final ConfigValue<Boolean> stereo = new ConfigValue<>(true);
    public final ConfigValue<Integer> audioBitrate = new ConfigValue<>(32);
    public final ConfigValue<RCRTCParamsType.AudioCodecType> audioCodecType =
            new ConfigValue<>(RCRTCParamsType.AudioCodecType.OPUS);

    /**
     * These flags are final, so their getters always return the values written here.
     */
    private final boolean microphoneEnable = true;
    private boolean autoReconnect = true;
    private final boolean srtpEnable = false;
    private final boolean audioEncryptionEnable = false;
    private final boolean videoEncryptionEnable = false;
    private final boolean lowLatencyRecordingEnabled = false;

    /**
     * Both layers are volatile, so a value set on one thread is seen by reads on any other.
     * Setting a layer to null makes reads fall back to the next layer.
     */
    public static class ConfigValue<T> {
        private final T defaultValue;
        private volatile T localValue;
        private volatile T serverValue;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setLocalValue(T value) {
            localValue = value;
        }

        public void setServerValue(T value) {
            serverValue = value;
        }

        public T getValue() {
            T value = localValue;
            if (value == null) {
                value = serverValue;
            }
            // Resolution order is local, then server, then default. Every default here is
            // non-null, so the unboxing getters below never get null.
            return value != null ? value : defaultValue;
        }
    }

    /**
     * Reads the server configuration stored by {@link RCServerConfig}.
     */
    public void updateServerConfig() {
        // A null from RCServerConfig leaves the server layer empty, so reads fall back to the
        // local or default value.
        audioSource.setServerValue(RCServerConfig.getAudioSource());
        audioSampleRate.setServerValue(RCServerConfig.getAudioSampleRate());
        stereo.setServerValue(RCServerConfig.isStereo());
        audioBitrate.setServerValue(RCServerConfig.getAudioBitRate());
        audioCodecType.setServerValue(RCServerConfig.getAudioCodecType());
    }

    public int getAudioSource() {
        return audioSource.getValue();
    }

    public int getAudioSampleRate() {
        return audioSampleRate.getValue();
    }

    public boolean isStereo() {
        return stereo.getValue();
    }

    public int getAudioBitrate() {
        return audioBitrate.getValue();
    }

    public RCRTCParamsType.AudioCodecType getAudioCodecType() {
        return audioCodecType.getValue();
    }

    public boolean isMicrophoneEnable() {
        return microphoneEnable;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isSRTPEnable() {
        return srtpEnable;
    }

    public boolean isAudioEncryptionEnable() {
        return audioEncryptionEnable;
    }

    public boolean isVideoEncryptionEnable() {
        return videoEncryptionEnable;
    }

    public boolean isLowLatencyRecordingEnabled() {
        return lowLatencyRecordingEnabled;
    }

}
