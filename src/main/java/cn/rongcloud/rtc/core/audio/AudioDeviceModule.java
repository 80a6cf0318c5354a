/*
 * Declares the operations of an audio device: release, exposing a native pointer, attaching a
 * voice beautifier, switching audio input from a builder, and toggling echo cancellation and mute.
 */
package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

public interface AudioDeviceModule {
    void release();

    long getNativeAudioDeviceModulePointer();

    void setVoiceBeautifier(VoiceBeautifierPlugin voiceBeautifierPlugin);

    void changeAudioInput(CustomAudioDeviceModule.Builder builder);

    /**
     * 设置是否回声消除
     */
    void setEcho(boolean enable);

    /**
     * 设置是否麦克风静音
     */
    void setMicrophoneMute(boolean mute);

    /**
     * 设置是否扬声器静音
     */
    void setSpeakerMute(boolean mute);
}
