// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;

import java.nio.ByteBuffer;

public class CustomAudioDeviceModule implements AudioDeviceModule {
    private static final int BYTES_PER_SAMPLE = 2;

    public static class Builder {
        private final Context context;
        private AudioManager audioManager;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private int sampleRate = 48000;
        private boolean useStereoInput;
        private boolean useStereoOutput;
        private RongAudioRecord audioRecord;
        private RongAudioTrack audioTrack;
        private OnAudioBufferAvailableListener preListener;
        private OnAudioBufferAvailableListener postListener;
        private OnAudioDeviceErrorListener errorListener;
        private boolean mute;
        private boolean echo;
        private EAudioInput audioInputType = EAudioInput.AUDIORECORD;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioManager(AudioManager audioManager) {
            this.audioManager = audioManager;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public Builder setAudioRecordProxy(RongAudioRecord audioRecord) {
            this.audioRecord = audioRecord;
            return this;
        }

        public Builder setAudioTrackProxy(RongAudioTrack audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Builder setPreListener(OnAudioBufferAvailableListener preListener) {
            this.preListener = preListener;
            return this;
        }

        public Builder setPostListener(OnAudioBufferAvailableListener postListener) {
            this.postListener = postListener;
            return this;
        }

        public Builder setErrorListener(OnAudioDeviceErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public Builder setEcho(boolean echo) {
            this.echo = echo;
            return this;
        }

        public Builder setAudioInputType(EAudioInput audioInputType) {
            this.audioInputType = audioInputType;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new CustomAudioDeviceModule(this);
        }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    private Builder settings;
    private boolean recording;
    private boolean playout;
    private volatile boolean microphoneMute;
    private volatile boolean speakerMute;
    private volatile boolean echo;
    private volatile VoiceBeautifierPlugin voiceBeautifier;
    private volatile int inputLevel;

    private final RongAudioRecord.Callback recordCallback = new RongAudioRecord.Callback() {
        @Override
        public void onAudioRecorded(ByteBuffer buffer, int size, int sampleRate, int channels) {
            deliver(buffer, size, sampleRate, channels);
        }
    };

    private CustomAudioDeviceModule(Builder builder) {
        apply(builder);
    }

    private void apply(Builder builder) {
        settings = builder;
        microphoneMute = builder.mute;
        echo = builder.echo;
        if (builder.audioRecord != null) {
            builder.audioRecord.configure(builder.audioSource, builder.sampleRate, builder.useStereoInput ? 2 : 1,
                    recordCallback);
        }
        if (builder.audioTrack != null) {
            builder.audioTrack.configure(builder.sampleRate, builder.useStereoOutput ? 2 : 1);
            builder.audioTrack.setMute(speakerMute);
        }
    }

    private void deliver(ByteBuffer buffer, int size, int sampleRate, int channels) {
        Builder current = settings;
        if (microphoneMute) {
            for (int i = 0; i < size; i++) {
                buffer.put(i, (byte) 0);
            }
        }
        int peak = 0;
        for (int i = 0; i + 1 < size; i += BYTES_PER_SAMPLE) {
            peak = Math.max(peak, Math.abs((int) buffer.getShort(i)));
        }
        inputLevel = Math.min(peak, Short.MAX_VALUE);
        if (current.preListener != null) {
            buffer.clear();
            current.preListener.onAudioBuffer(buffer, size, sampleRate, channels, BYTES_PER_SAMPLE);
        }
        if (current.postListener != null) {
            buffer.clear();
            current.postListener.onAudioBuffer(buffer, size, sampleRate, channels, BYTES_PER_SAMPLE);
        }
        buffer.clear();
    }

    /** Peak of the last recorded buffer, 0..32767. */
    public int getInputLevel() {
        return recording ? inputLevel : 0;
    }

    public synchronized void setRecording(boolean on) {
        recording = on;
        if (settings.audioRecord != null) {
            if (on) {
                settings.audioRecord.startRecording();
            } else {
                settings.audioRecord.stopRecording();
            }
        }
    }

    public synchronized void setPlayout(boolean on) {
        playout = on;
        if (settings.audioTrack != null) {
            if (on) {
                settings.audioTrack.startPlayout();
            } else {
                settings.audioTrack.stopPlayout();
            }
        }
    }

    @Override
    public synchronized void release() {
        setRecording(false);
        setPlayout(false);
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        // Fixed 0 here; WebRTC's audio device modules return the address of their native module.
        return 0;
    }

    @Override
    public void setVoiceBeautifier(VoiceBeautifierPlugin voiceBeautifierPlugin) {
        voiceBeautifier = voiceBeautifierPlugin;
    }

    @Override
    public synchronized void changeAudioInput(Builder builder) {
        Builder old = settings;
        if (old.audioRecord != null && old.audioRecord != builder.audioRecord) {
            old.audioRecord.stopRecording();
        }
        if (old.audioTrack != null && old.audioTrack != builder.audioTrack) {
            old.audioTrack.stopPlayout();
        }
        apply(builder);
        setRecording(recording);
        setPlayout(playout);
    }

    @Override
    public void setEcho(boolean enable) {
        echo = enable;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    @Override
    public synchronized void setSpeakerMute(boolean mute) {
        speakerMute = mute;
        if (settings.audioTrack != null) {
            settings.audioTrack.setMute(mute);
        }
    }
}
