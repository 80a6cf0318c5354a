/*
 * bytesPerSample sizes frames for formats other than 16-bit. linearToLog and the two
 * adjustVolumeAsShort methods apply gain, mixAsShort sums two signals, and clip saturates every
 * result to the short range. The track builders make a started streaming AudioTrack from raw
 * parameters or from a decoder MediaFormat, and durationOfMediaFile reads a duration, trying two
 * readers in turn.
 */
package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;

/**
 * Helpers for 16-bit little-endian PCM and local playback tracks.
 */
public class AudioUtil {
    private static final String TAG = "AudioUtil";
    /**
     * Volume 1 is this many dB below full scale; volume 0 is silence.
     */
    private static final double VOLUME_RANGE_DB = 30.0;

    private AudioUtil() {
    }

    /**
     * Unknown encodings count as 2 bytes, the same as the 16-bit case.
     */
    public static int bytesPerSample(int audioFormat) {
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
            case AudioFormat.ENCODING_PCM_32BIT:
                return 4;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Maps a 0..100 volume to a gain factor on a decibel scale: 100 gives 1, 0 gives 0.
     */
    public static float linearToLog(int volume) {
        if (volume <= 0) {
            return 0f;
        }
        if (volume >= 100) {
            return 1f;
        }
        // Volume 50 gives (0.5 - 1) * 30 = -15 dB, and 10^(-15/20) is about 0.178. Volume 1 gives
        // -29.7 dB, about 0.033.
        double db = (volume / 100.0 - 1.0) * VOLUME_RANGE_DB;
        return (float) Math.pow(10, db / 20.0);
    }

    public static void adjustVolumeAsShort(byte[] pcm, float gain) {
        // A gain of exactly 1 skips the pass, and an odd trailing byte is left untouched.
        if (pcm == null || gain == 1f) {
            return;
        }
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to avoid sign extension, the high byte is shifted in signed,
            // and the result is cast to short: bytes 0x00, 0x80 give -32768.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            // clip keeps a boost from wrapping around, so 20000 * 2 becomes 32767.
            int scaled = clip(Math.round(sample * gain));
            pcm[i] = (byte) scaled;
            // Writes back little-endian; each byte cast keeps only the low 8 bits of its part.
            pcm[i + 1] = (byte) (scaled >> 8);
        }
    }

    /**
     * Scales the whole buffer up to its capacity, by absolute index; the position is not used or
     * changed.
     */
    public static void adjustVolumeAsShort(ByteBuffer pcm, float gain) {
        if (pcm == null || gain == 1f) {
            return;
        }
        int length = pcm.capacity();
        for (int i = 0; i + 1 < length; i += 2) {
            // The ByteBuffer's byte order is ignored; samples are always assembled little-endian.
            int sample = (short) ((pcm.get(i) & 0xff) | (pcm.get(i + 1) << 8));
            int scaled = clip(Math.round(sample * gain));
            pcm.put(i, (byte) scaled);
            pcm.put(i + 1, (byte) (scaled >> 8));
        }
    }

    /**
     * Adds src into dst sample by sample with clipping, by absolute index from 0; the position of
     * dst is not used or changed.
     */
    public static void mixAsShort(byte[] src, ByteBuffer dst) {
        if (src == null || dst == null) {
            return;
        }
        // Only the overlap of the two buffers is mixed. With a 960-byte src and a 640-byte dst,
        // the first 320 samples are summed.
        int length = Math.min(src.length, dst.capacity());
        for (int i = 0; i + 1 < length; i += 2) {
            int a = (short) ((src[i] & 0xff) | (src[i + 1] << 8));
            int b = (short) ((dst.get(i) & 0xff) | (dst.get(i + 1) << 8));
            // The sum of two shorts fits in an int, so clip sees the true value: 30000 + 10000
            // gives 32767.
            int sum = clip(a + b);
            dst.put(i, (byte) sum);
            dst.put(i + 1, (byte) (sum >> 8));
        }
    }

    /**
     * Returns a playing track in stream mode, or null when it cannot be created.
     */
    public static AudioTrack createAudioTrack(int sampleRate, int channelCount, int audioFormat, int streamType) {
        // Any count other than 1 plays as stereo.
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (minBufferSize <= 0) {
            FinLog.e(TAG, "createAudioTrack: bad parameters " + sampleRate + "/" + channelCount + "/" + audioFormat);
            return null;
        }
        AudioTrack track = null;
        try {
            // The buffer holds at least 100 ms of audio. 44100 Hz stereo 16-bit gives 44100 * 2 *
            // 2 / 10 = 17640 bytes, which is used when the minimum is smaller.
            track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat,
                    Math.max(minBufferSize, sampleRate * channelCount * bytesPerSample(audioFormat) / 10),
                    AudioTrack.MODE_STREAM);
            // A constructor can return without throwing yet leave the track uninitialized. Such a
            // track is released here rather than returned.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                FinLog.e(TAG, "createAudioTrack: track not initialized");
                return null;
            }
            track.play();
            return track;
        } catch (RuntimeException e) {
            FinLog.e(TAG, "createAudioTrack failed: " + e.getMessage());
            if (track != null) {
                track.release();
            }
            return null;
        }
    }

    public static AudioTrack createAudioTrack(MediaFormat format, int streamType) {
        if (format == null || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                || !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            FinLog.e(TAG, "createAudioTrack: incomplete format " + format);
            return null;
        }
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Without a PCM encoding key, the decoder output is taken as 16-bit.
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            audioFormat = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        }
        return createAudioTrack(sampleRate, channelCount, audioFormat, streamType);
    }

    /**
     * Duration in milliseconds, or -1 when the file cannot be read.
     */
    public static int durationOfMediaFile(String path) {
        if (path == null || path.isEmpty()) {
            return -1;
        }
        // The retriever's metadata is tried first. A missing value or a failure falls through to
        // scanning the extractor's tracks.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                return Integer.parseInt(duration);
            }
        } catch (RuntimeException e) {
            FinLog.w(TAG, "durationOfMediaFile: retriever failed: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_DURATION)) {
                    // KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds. The
                    // value comes from the first audio track that has one.
                    return (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
            }
        } catch (Exception e) {
            FinLog.w(TAG, "durationOfMediaFile: extractor failed: " + e.getMessage());
        } finally {
            extractor.release();
        }
        return -1;
    }

    private static int clip(int sample) {
        if (sample > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (sample < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return sample;
    }
}
