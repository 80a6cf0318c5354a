/*
 * Provides the shared audio test rig and its Robolectric hooks. The constructor installs the fake
 * microphone and an AudioTrack byte counter before the host is built. It then routes every mixed
 * frame, as samples, into the sent queue that awaitSent drains while advancing Robolectric's
 * system clock. wav writes test files and registers their raw samples with the extractor shadow,
 * and TimedExtractor adds timing on top of them. micValue and recordSource are static, so every
 * rig and recorder shares them.
 */
package cn.rongcloud.rtc.core.audio;

import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.module.AudioDeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio tests' host: the app user connected and the engine initialised (RtcHost), a microphone that gives
 * a constant sample value, and the frames as sent, after all buffer listeners. In a room the default mic
 * stream is published, which starts its device module recording; otherwise the test has an audio device
 * manager of its own, recording. Local playback is counted from the AudioTracks written. Test files are WAV
 * files whose samples Robolectric's MediaExtractor serves as an audio/raw track, which its MediaCodec passes
 * through.
 */
class AudioRig {
    /**
     * Sample value every fake AudioRecord read writes; volatile since tests change it while
     * recording is running.
     */
    static volatile short micValue = 100;
    /**
     * Audio source kept by the source provider; -1 until the provider first runs.
     */
    static volatile int recordSource = -1;

    final RtcHost host;
    final Application app;
    final RCMicOutputStreamImpl mic;
    final AudioDeviceManager adm;
    /**
     * Sent frames as 16-bit samples, oldest first; awaitSent clears it before each wait.
     */
    final LinkedBlockingQueue<short[]> sent = new LinkedBlockingQueue<>();
    /**
     * Bytes written to every AudioTrack since this rig was built, effect and mixer tracks
     * included.
     */
    final AtomicInteger playedBytes = new AtomicInteger();

    AudioRig(boolean inRoom) {
        // The mic hook goes in before the host exists so any recorder the engine opens reads
        // micValue.
        microphone();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> playedBytes.addAndGet(data.length));
        host = new RtcHost("alice");
        app = host.app;
        // Listener that copies each mixed frame into sent and returns null instead of new bytes.
        IRCRTCAudioDataListener sender = frame -> {
            sent.add(samples(frame));
            return null;
        };
        // In a room the listener sits on the default mic stream, which is then published;
        // Result.get waits for the publish to finish.
        if (inRoom) {
            adm = null;
            mic = (RCMicOutputStreamImpl) host.engine.getDefaultAudioStream();
            mic.setMixedAudioDataListener(sender);
            RCRTCRoom room = host.join("room1");
            RtcHost.Result<Object> published = new RtcHost.Result<>();
            room.getLocalUser().publishStream(mic, published);
            published.get();
        } else {
            mic = null;
            // Out of a room a separate device manager is built from the engine's RTC config and a
            // default-mode stream config, and recording is started on its device module directly.
            adm = new AudioDeviceManager(app, host.engine.getRTCConfig(),
                    (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildDefaultMode());
            adm.setMixedAudioDataListener(sender);
            ((CustomAudioDeviceModule) adm.getAudioDeviceModule()).setRecording(true);
        }
    }

    /**
     * Every AudioRecord reads micValue; recordSource is the audio source of the one last read.
     */
    static void microphone() {
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // A duplicate is written so the caller's buffer keeps its position and byte order;
                // putShort at absolute even offsets fills sizeInBytes bytes, leaving an odd last
                // byte untouched.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    out.putShort(i, micValue);
                }
                // Always reports the full size as read, so the recorder never sees a short read.
                return sizeInBytes;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            // Each time Robolectric asks for a source, the record's audio source is kept in
            // recordSource.
            recordSource = record.getAudioSource();
            return microphone;
        });
    }

    static short[] samples(RCRTCAudioFrame frame) {
        // Two bytes per sample, little-endian; an odd final byte is dropped.
        short[] out = new short[frame.getBytes().length / 2];
        ByteBuffer.wrap(frame.getBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /**
     * Waits for a sent frame whose samples all lie within 2 of the value. The clock of the SDK's timers follows
     * the time waited.
     */
    boolean awaitSent(int value) throws InterruptedException {
        // Cleared first so frames sent before the call cannot match.
        sent.clear();
        // Deadline of five real seconds; each poll waits up to 100 ms.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            short[] frame = sent.poll(100, TimeUnit.MILLISECONDS);
            // Moves Robolectric's system clock forward by the real time just waited, so timers the
            // SDK runs on that clock keep pace.
            ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - start));
            if (frame != null && all(frame, value)) {
                return true;
            }
        }
        return false;
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 50 checks 100 ms apart, about five seconds, then a final check gives the result.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * True when every sample is within 2 of value; an empty frame is true.
     */
    private static boolean all(short[] frame, int value) {
        for (short s : frame) {
            if (Math.abs(s - value) > 2) {
                return false;
            }
        }
        return true;
    }

    void close() {
        // Only the rig's own device manager is released here; in a room adm is null and the host
        // closes the rest.
        if (adm != null) {
            adm.release();
        }
        host.close();
    }

    /**
     * Writes a 16-bit mono WAV file, each part lasting partMillis at its constant sample value, and serves its
     * samples through MediaExtractor.
     */
    String wav(String name, int sampleRate, int partMillis, int... parts) throws IOException {
        // For 16000 Hz and 1000 ms parts 1000 and 3000: partFrames 16000, frames 32000, millis
        // 2000, and 64000 data bytes.
        int partFrames = sampleRate * partMillis / 1000;
        int frames = partFrames * parts.length;
        int millis = partMillis * parts.length;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Frame i takes part i / partFrames, so sampleRate * partMillis must reach 1000 or
            // partFrames is 0 and the division fails.
            pcm.putShort((short) parts[i / partFrames]);
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte WAV header: RIFF size 36 + data bytes (64036 in the example), PCM
        // format 1, one channel, byte rate sampleRate * 2, block align 2, 16 bits, then the data
        // size.
        header.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm.array());
        }
        // The extractor serves the same PCM as an audio/raw track, keyed by the file's path, with
        // the duration in microseconds.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, 1);
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());
        return file.getPath();
    }

    /**
     * Robolectric's MediaExtractor with the sample time and seeking of a PCM track.
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Bytes per second of 16-bit PCM: 16000 Hz mono gives 32000.
         */
        private int bytesPerSecond() {
            MediaFormat format = getTrackFormat(track());
            return format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
        }

        private int track() {
            return ReflectionHelpers.getField(this, "selectedTrackIndex");
        }

        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        @Implementation
        protected long getSampleTime() {
            // Byte read position over the byte rate, in microseconds: byte 16000 of a 32000 B/s
            // track is 500000 µs; -1 with no track selected.
            return track() < 0 ? -1 : positions()[track()] * 1000000L / bytesPerSecond();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Time to byte offset, rounded down to even so reads stay on sample boundaries:
            // 1000000 µs at 32000 B/s is byte 32000. The seek mode is ignored, and the track's
            // last read size is cleared with the move.
            positions()[track()] = (int) (timeUs * bytesPerSecond() / 1000000L) & ~1;
            ((int[]) ReflectionHelpers.getField(this, "trackLastReadSize"))[track()] = 0;
        }
    }
}
