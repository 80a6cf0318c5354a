// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cn.rongcloud.rtc.recordcallback.RecordCallBackManger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RongAudioRecord {
    private static final String TAG = "RongAudioRecord";
    private static final int BUFFERS_PER_SECOND = 100;

    public interface Callback {
        void onAudioRecorded(ByteBuffer buffer, int size, int sampleRate, int channels);
    }

    private final AudioManager audioManager;
    private final RecordCallBackManger recordCallBackManger;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int sampleRate = 48000;
    private int channels = 1;
    private Callback callback;
    private boolean wanted;
    private boolean stopped;
    private volatile Thread thread;
    private volatile boolean recording;

    public RongAudioRecord(AudioManager audioManager, RecordCallBackManger recordCallBackManger) {
        this.audioManager = audioManager;
        this.recordCallBackManger = recordCallBackManger;
    }

    public synchronized void configure(int audioSource, int sampleRate, int channels, Callback callback) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate > 0 ? sampleRate : 48000;
        this.channels = channels == 2 ? 2 : 1;
        this.callback = callback;
        if (thread != null) {
            halt();
        }
        update();
    }

    public synchronized void startRecording() {
        wanted = true;
        update();
    }

    public synchronized void stopRecording() {
        wanted = false;
        update();
    }

    public synchronized void start() {
        stopped = false;
        update();
    }

    public synchronized void stop() {
        stopped = true;
        update();
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void switchAudioSource(int mediaRecorderSource) {
        if (audioSource == mediaRecorderSource) {
            return;
        }
        audioSource = mediaRecorderSource;
        if (thread != null) {
            halt();
            update();
        }
    }

    private void update() {
        boolean run = wanted && !stopped && callback != null;
        if (run && thread == null) {
            final int source = audioSource;
            final int rate = sampleRate;
            final int channelCount = channels;
            final Callback sink = callback;
            recording = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    capture(source, rate, channelCount, sink);
                }
            }, "RongAudioRecord");
            thread.start();
        } else if (!run && thread != null) {
            halt();
        }
    }

    private void halt() {
        Thread current = thread;
        thread = null;
        recording = false;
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

    private void capture(int source, int rate, int channelCount, Callback sink) {
        int size = rate / BUFFERS_PER_SECOND * channelCount * 2;
        ByteBuffer buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        AudioRecord audioRecord = open(source, rate, channelCount, size);
        long nextTick = System.nanoTime();
        try {
            while (isCurrent()) {
                buffer.clear();
                int read = audioRecord != null ? audioRecord.read(buffer, size) : 0;
                for (int i = Math.max(read, 0); i < size; i++) {
                    buffer.put(i, (byte) 0);
                }
                nextTick += 1000000000L / BUFFERS_PER_SECOND;
                long waitNs = nextTick - System.nanoTime();
                if (waitNs > 0) {
                    Thread.sleep(waitNs / 1000000L, (int) (waitNs % 1000000L));
                } else if (waitNs < -100000000L) {
                    nextTick = System.nanoTime();
                }
                buffer.clear();
                sink.onAudioRecorded(buffer, size, rate, channelCount);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "capture interrupted");
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (RuntimeException e) {
                    Log.e(TAG, "AudioRecord.stop failed: " + e);
                }
                audioRecord.release();
            }
        }
    }

    private static AudioRecord open(int source, int rate, int channelCount, int size) {
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        try {
            int minSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(source, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, size * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                Log.e(TAG, "AudioRecord not initialized, capturing silence");
                return null;
            }
            audioRecord.startRecording();
            return audioRecord;
        } catch (Throwable e) {
            Log.e(TAG, "AudioRecord unavailable, capturing silence: " + e);
            return null;
        }
    }
}
