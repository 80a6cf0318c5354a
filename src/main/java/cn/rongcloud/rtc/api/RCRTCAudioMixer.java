/*
 * Declares the audio mixer. startMix takes a file path with a mode, a playback flag and a loop
 * count, while write takes PCM buffers that carry their own sample rate, channel count, format and
 * volume on every call. getInstance returns the AudioMixer singleton, so AudioMixer extends this
 * class. State changes reach RCRTCAudioMixingStateChangeListener as a MixingState paired with a
 * MixingStateReason.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.core.audio.AudioMixer;

public abstract class RCRTCAudioMixer {

    public enum Mode {
        MIX,
        REPLACE
    }

    public enum MixingState {
        PLAY,
        PAUSED,
        STOPPED
    }

    public enum MixingStateReason {
        STARTED_BY_USER,
        PAUSED_BY_USER,
        RESUMED_BY_USER,
        STOPPED_BY_USER,
        ONE_LOOP_COMPLETED,
        START_NEW_LOOP,
        ALL_LOOPS_COMPLETED
    }

    public static RCRTCAudioMixer getInstance() {
        return AudioMixer.getInstance();
    }

    public abstract boolean startMix(String path, Mode mode, boolean playback, int loopCount);

    public abstract boolean start();

    public abstract void write(byte[] pcmData, int sampleRate, int channelCount, int audioFormat, int volume, Mode mode);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void seekTo(float position);

    public abstract float getCurrentPosition();

    public abstract int getDurationMillis();

    public abstract int getDurationMillis(String path);

    public abstract void setMixingVolume(int volume);

    public abstract int getMixingVolume();

    public abstract void setPlaybackVolume(int volume);

    public abstract int getPlaybackVolume();

    public abstract void setVolume(int volume);

    public abstract void setPlayback(boolean playback);

    public abstract void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener);
}
