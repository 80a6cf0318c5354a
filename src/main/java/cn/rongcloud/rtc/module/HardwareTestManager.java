/*
 * Runs a loopback audio check on its own thread. init stores the capture format, startEchoTest
 * clamps the round length and starts the thread, and runEchoTest records one round into memory and
 * then plays it back, over and over, until its flag is cleared. Each test gets its own
 * AtomicBoolean. stopEchoTest clears it, and the thread's finally block clears it as well, so a
 * test that finished or failed lets a new one start. Start and stop share the instance lock, and
 * stopping waits up to two seconds for the thread outside that lock.
 */
package cn.rongcloud.rtc.module;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Microphone and speaker check: records for the given number of seconds, plays the recording
 * back, and repeats until stopped.
 */
public class HardwareTestManager {
    private static final String TAG = "HardwareTestManager";
    private static final int MIN_INTERVAL_S = 2;
    private static final int MAX_INTERVAL_S = 10;

    private int audioSource;
    private int sampleRate;
    private int channelCount;
    private int audioFormat;
    private Thread testThread;
    private AtomicBoolean running;

    public HardwareTestManager() {
    }

    /**
     * Must run before startEchoTest, which refuses to start while sampleRate is still 0. A
     * bytesPerSample of 1 selects 8-bit PCM and any other value selects 16-bit; stereo selects two
     * channels.
     */
    public synchronized void init(int audioSource, int sampleRate, boolean stereo, int bytesPerSample) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelCount = stereo ? 2 : 1;
        this.audioFormat = bytesPerSample == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * @param interval seconds per record/playback round, kept within 2..10
     */
    public synchronized void startEchoTest(int interval) {
        if (running != null && running.get()) {
            FinLog.w(TAG, "echo test already running");
            return;
        }
        if (sampleRate <= 0) {
            FinLog.e(TAG, "echo test: not initialised");
            return;
        }
        // For example, an interval of 0 gives 2-second rounds and an interval of 30 gives
        // 10-second rounds.
        final int seconds = Math.max(MIN_INTERVAL_S, Math.min(MAX_INTERVAL_S, interval));
        // A fresh flag per test means an old thread that is still winding down never sees the new
        // test's flag; stopEchoTest reaches the current one through the shared field.
        final AtomicBoolean active = new AtomicBoolean(true);
        running = active;
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runEchoTest(seconds, active);
            }
        }, "EchoTest");
        testThread.start();
    }

    public void stopEchoTest() {
        Thread thread;
        // The fields are swapped under the lock, but the join below runs outside it, so
        // startEchoTest is not blocked while the old thread finishes.
        synchronized (this) {
            if (running != null) {
                running.set(false);
            }
            thread = testThread;
            testThread = null;
        }
        // Skipping the current thread stops a test thread from waiting on itself. The join is
        // capped at 2000 ms, after which this method returns even if the thread is still running.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void unInit() {
        stopEchoTest();
    }

    private void runEchoTest(int seconds, AtomicBoolean running) {
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // chunk is 10 ms of audio. At 48000 Hz stereo with 2 bytes per sample it is 480 * 2 * 2 =
        // 1920 bytes. The rate is divided first, so 22050 Hz gives 220 frames.
        int chunk = sampleRate / 100 * channelCount * AudioUtil.bytesPerSample(audioFormat);
        // Bytes per round, computed in long: 10 s at 48000 Hz stereo with 2 bytes per sample is
        // 1920000 bytes. The last read can push the recording past this by less than one chunk.
        long roundBytes = (long) seconds * sampleRate * channelCount * AudioUtil.bytesPerSample(audioFormat);
        AudioRecord recorder = null;
        AudioTrack track = null;
        try {
            // The capture buffer holds at least four chunks, or the platform minimum when that is
            // larger.
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, Math.max(minBuffer, chunk * 4));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                FinLog.e(TAG, "echo test: recorder not initialised");
                return;
            }
            track = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, AudioManager.STREAM_MUSIC);
            if (track == null) {
                FinLog.e(TAG, "echo test: no playback track");
                return;
            }
            byte[] buffer = new byte[chunk];
            // Each pass records one round and then plays it back. Clearing the flag ends either
            // stage once the current read or write returns.
            while (running.get()) {
                ByteArrayOutputStream recorded = new ByteArrayOutputStream();
                recorder.startRecording();
                while (running.get() && recorded.size() < roundBytes) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        FinLog.e(TAG, "echo test: read error " + read);
                        // A negative result is an error code. Clearing the shared flag here skips
                        // playback and also ends the outer loop.
                        running.set(false);
                        break;
                    }
                    recorded.write(buffer, 0, read);
                }
                recorder.stop();
                byte[] pcm = recorded.toByteArray();
                for (int offset = 0; running.get() && offset < pcm.length; ) {
                    // Writes at most one chunk at a time so the flag is checked between writes,
                    // and offset advances by the bytes the track actually accepted.
                    int written = track.write(pcm, offset, Math.min(chunk, pcm.length - offset));
                    if (written < 0) {
                        FinLog.e(TAG, "echo test: write error " + written);
                        running.set(false);
                        break;
                    }
                    offset += written;
                }
            }
        } catch (RuntimeException e) {
            FinLog.e(TAG, "echo test failed: " + e.getMessage());
        } finally {
            running.set(false);
            if (recorder != null) {
                try {
                    // Stops only while still recording, since the loop may already have stopped
                    // the recorder. Failures here are ignored so that release always runs.
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop();
                    }
                } catch (RuntimeException ignore) {
                }
                recorder.release();
            }
            if (track != null) {
                try {
                    // pause and flush drop any unplayed audio before the track is released.
                    track.pause();
                    track.flush();
                } catch (RuntimeException ignore) {
                }
                track.release();
            }
        }
    }
}
