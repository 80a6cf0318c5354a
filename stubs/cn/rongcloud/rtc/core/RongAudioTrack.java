// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;

public class RongAudioTrack {
    private static final String TAG = "RongAudioTrack";
    private static final int BUFFERS_PER_SECOND = 100;

    private volatile IRCRTCAudioDataListener audioDataListener;
    private volatile boolean mute;
    private int sampleRate = 48000;
    private int channels = 1;
    private boolean wanted;
    private volatile Thread thread;

    public RongAudioTrack() {
    }

    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        audioDataListener = listener;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public synchronized void configure(int sampleRate, int channels) {
        int rate = sampleRate > 0 ? sampleRate : 48000;
        int count = channels == 2 ? 2 : 1;
        if (rate != this.sampleRate || count != this.channels) {
            this.sampleRate = rate;
            this.channels = count;
            reCreateAudioTrack();
        }
    }

    public synchronized void startPlayout() {
        wanted = true;
        if (thread == null) {
            launch();
        }
    }

    public synchronized void stopPlayout() {
        wanted = false;
        halt();
    }

    public synchronized void reCreateAudioTrack() {
        if (thread != null) {
            halt();
        }
        if (wanted) {
            launch();
        }
    }

    private void launch() {
        final int rate = sampleRate;
        final int count = channels;
        final DevicesUtils.AudioPlayMode mode = DevicesUtils.getPlayMode();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(rate, count, mode);
            }
        }, "RongAudioTrack");
        thread.start();
    }

    private void halt() {
        Thread current = thread;
        thread = null;
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
            try {
                current.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean isCurrent() {
        return thread == Thread.currentThread();
    }

    private void play(int rate, int count, DevicesUtils.AudioPlayMode mode) {
        int size = rate / BUFFERS_PER_SECOND * count * 2;
        AudioTrack audioTrack = open(rate, count, mode, size);
        RCRTCAudioFrame frame = new RCRTCAudioFrame();
        long nextTick = System.nanoTime();
        try {
            while (isCurrent()) {
                // Each 10 ms buffer starts as zeroed silence and changes only if the listener
                // returns a replacement of the same length. No received remote audio reaches it,
                // whereas the media engine's playout is fed decoded audio from the native side.
                byte[] pcm = new byte[size];
                IRCRTCAudioDataListener listener = audioDataListener;
                if (listener != null) {
                    frame.setBytes(pcm);
                    frame.setChannels(count);
                    frame.setSampleRate(rate);
                    frame.setBytesPerSample(2);
                    byte[] replaced = listener.onAudioFrame(frame);
                    if (replaced != null && replaced.length == size) {
                        pcm = replaced;
                    }
                }
                if (audioTrack != null && !mute) {
                    audioTrack.write(pcm, 0, size, AudioTrack.WRITE_NON_BLOCKING);
                }
                nextTick += 1000000000L / BUFFERS_PER_SECOND;
                long waitNs = nextTick - System.nanoTime();
                if (waitNs > 0) {
                    Thread.sleep(waitNs / 1000000L, (int) (waitNs % 1000000L));
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "playout interrupted");
        } finally {
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, "AudioTrack.stop failed: " + e);
                }
                audioTrack.release();
            }
        }
    }

    private static AudioTrack open(int rate, int count, DevicesUtils.AudioPlayMode mode, int size) {
        int channelConfig = count == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        boolean music = mode == DevicesUtils.AudioPlayMode.MUSIC;
        try {
            int minSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(music ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(music ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(Math.max(minSize, size * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                audioTrack.release();
                return null;
            }
            audioTrack.play();
            return audioTrack;
        } catch (Throwable e) {
            Log.e(TAG, "AudioTrack unavailable: " + e);
            return null;
        }
    }
}
