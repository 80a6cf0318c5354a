/*
 * init opens the source, picks its first audio track, starts a decoder and decodes just enough to
 * learn the PCM format, keeping any PCM made meanwhile. start runs decodeLoop on a new thread,
 * which delivers the kept PCM first, then feeds and drains the codec, applies pending seeks and
 * restarts for repeats. Once it runs, that thread owns the codec, extractor and done flags; stop,
 * seekTo and the setters only write volatile fields it polls. releaseResources and reportEnd are
 * each guarded so that whichever of stop and the thread comes first does the work once.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes the audio track of a media file (path, file/content/resource URI, or "asset:///name")
 * to PCM with MediaExtractor and MediaCodec, on its own thread. The listener gets every PCM chunk
 * with its presentation time, onOneLoopEnd between loops and exactly one onPcmEnd at the end,
 * also after an error or stop().
 */
public class MediaAudioDecoder {
    private static final String TAG = "MediaAudioDecoder";
    private static final String ASSET_PREFIX = "asset:///";
    /**
     * Each dequeue waits at most this long, so one loop pass blocks for about 20 ms at most before
     * stop and seek requests are checked again.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * With up to two such waits per attempt, the format probe is bounded to about 300 × 20 ms = 6
     * s.
     */
    private static final int FORMAT_PROBE_ATTEMPTS = 300;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat inputFormat;
    private MediaFormat outputFormat;
    private long durationUs;
    private int sampleRate;
    private int channelCount;
    /**
     * 16-bit unless the output format names another encoding.
     */
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Parallel lists: the PCM chunk and presentation time at the same index belong together;
     * filled only while probing in init and emptied by the decoding thread.
     */
    private final List<byte[]> pendingPcm = new ArrayList<>();
    private final List<Long> pendingPts = new ArrayList<>();
    private boolean inputDone;
    private boolean outputDone;

    private volatile OnPcmAvailableListener listener;
    private volatile int repeatCount = 1;
    private volatile boolean stopped;
    /**
     * -1 means no seek is requested; seekTo always stores 0 or more.
     */
    private volatile long pendingSeekUs = -1;
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean endReported = new AtomicBoolean(false);
    private final Object releaseLock = new Object();
    /**
     * Guarded by releaseLock; once true it stays true.
     */
    private boolean released;

    public MediaAudioDecoder() {
    }

    /**
     * Opens the source and starts the codec far enough to learn the PCM format it delivers.
     */
    public boolean init(String path, Context context) {
        if (path == null || path.isEmpty()) {
            FinLog.e(TAG, "init: empty path");
            return false;
        }
        try {
            extractor = new MediaExtractor();
            setDataSource(extractor, path, context);
            int track = -1;
            // Only the first track whose mime starts with audio/ is used; a file with no audio
            // track fails init.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) {
                FinLog.e(TAG, "init: no audio track in " + path);
                releaseResources();
                return false;
            }
            extractor.selectTrack(track);
            inputFormat = extractor.getTrackFormat(track);
            // Duration is 0 when the container does not give one.
            durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Rate and channel count come from the track first and are replaced by the decoder's
            // output format once it is known.
            sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(inputFormat, null, null, 0);
            codec.start();
            probeOutputFormat();
            return true;
        } catch (Exception e) {
            FinLog.e(TAG, "init failed for " + path + ": " + e);
            releaseResources();
            return false;
        }
    }

    private static void setDataSource(MediaExtractor extractor, String path, Context context) throws Exception {
        if (path.startsWith(ASSET_PREFIX)) {
            if (context == null) {
                throw new IllegalArgumentException("an asset needs a context");
            }
            AssetFileDescriptor fd = context.getAssets().openFd(path.substring(ASSET_PREFIX.length()));
            try {
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else if (context != null && (path.startsWith("content://") || path.startsWith("android.resource://")
                || path.startsWith("file://"))) {
            extractor.setDataSource(context, Uri.parse(path), null);
        } else {
            extractor.setDataSource(path);
        }
    }

    /**
     * Decodes until the codec reports its output format; PCM produced on the way is kept and
     * delivered first once started.
     */
    private void probeOutputFormat() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int attempt = 0; attempt < FORMAT_PROBE_ATTEMPTS && outputFormat == null && !outputDone; attempt++) {
            feedInput();
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                applyOutputFormat(codec.getOutputFormat());
            } else if (index >= 0) {
                // If data arrives before a format-changed event, the codec's current output format
                // is taken at that point.
                if (outputFormat == null) {
                    applyOutputFormat(codec.getOutputFormat());
                }
                byte[] pcm = copyOutput(index, info);
                if (pcm.length > 0) {
                    pendingPcm.add(pcm);
                    pendingPts.add(info.presentationTimeUs);
                }
                codec.releaseOutputBuffer(index, false);
                // A very short file can end during the probe; the decoding loop then sees
                // outputDone at once and either restarts or ends.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            }
        }
        if (outputFormat == null) {
            FinLog.w(TAG, "output format unknown, using the track format");
        }
    }

    private void applyOutputFormat(MediaFormat format) {
        if (format == null) {
            return;
        }
        outputFormat = format;
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        audioFormat = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
    }

    private void feedInput() {
        if (inputDone) {
            return;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        // A null input buffer is treated like the end of the track.
        int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
        if (size < 0) {
            // At the end of the track an empty end-of-stream buffer is queued once; inputDone then
            // stops feeding until restartAt clears it.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
        }
    }

    private byte[] copyOutput(int index, MediaCodec.BufferInfo info) {
        ByteBuffer buffer = codec.getOutputBuffer(index);
        if (buffer == null || info.size <= 0) {
            return new byte[0];
        }
        byte[] pcm = new byte[info.size];
        // Copies info.size bytes starting at info.offset; a missing or empty buffer gives an empty
        // array, and the caller still releases the index.
        buffer.position(info.offset);
        buffer.get(pcm, 0, info.size);
        return pcm;
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        this.listener = listener;
    }

    /**
     * Number of times the file is played: 0 or 1 plays once, a negative count loops until stop().
     */
    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public void start() {
        // A second start does nothing, even after stop.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, TAG);
        thread.start();
    }

    /**
     * Does not wait for the decoding thread, so it may be called from the listener's callbacks.
     * The end is reported here, on the caller's thread, if it has not been reported yet; no PCM
     * is delivered after that.
     */
    public void stop() {
        stopped = true;
        // With no thread started nothing else would release the codec and extractor, so it is done
        // here; otherwise the thread's finally block does it.
        if (!started.get()) {
            releaseResources();
        }
        reportEnd();
    }

    /**
     * Takes effect on the decoding thread before its next chunk.
     */
    public void seekTo(long positionUs) {
        // Negative positions are clamped to 0.
        pendingSeekUs = Math.max(0, positionUs);
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public MediaFormat getMediaFormat() {
        // When probing found no output format, a raw PCM format is built from the current rate,
        // channel count and encoding.
        if (outputFormat != null) {
            return outputFormat;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, audioFormat);
        return format;
    }

    private void decodeLoop() {
        try {
            // Without a successful init the thread ends at once, but the finally block still
            // reports the end.
            if (codec == null || extractor == null) {
                return;
            }
            // Probe PCM is skipped once stop or a seek has been requested, since it belongs to the
            // old position.
            for (int i = 0; i < pendingPcm.size() && !stopped && pendingSeekUs < 0; i++) {
                deliverPcm(pendingPcm.get(i), pendingPts.get(i));
            }
            pendingPcm.clear();
            pendingPts.clear();
            int loopsDone = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!stopped) {
                long seekUs = pendingSeekUs;
                if (seekUs >= 0) {
                    // Cleared before restarting, so a seekTo arriving during restartAt is kept for
                    // the next pass.
                    pendingSeekUs = -1;
                    restartAt(seekUs);
                }
                if (outputDone) {
                    loopsDone++;
                    int count = repeatCount;
                    // With a count of 3 the loop stops after the third pass and calls onOneLoopEnd
                    // after the first two. A count of 0 or 1 stops after the first pass, and a
                    // negative count never stops here.
                    if (count >= 0 && loopsDone >= Math.max(1, count)) {
                        break;
                    }
                    OnPcmAvailableListener l = listener;
                    if (l != null) {
                        l.onOneLoopEnd();
                    }
                    // Rewinds to the start and flushes the codec, clearing both done flags for the
                    // next pass.
                    restartAt(0);
                    continue;
                }
                feedInput();
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    applyOutputFormat(codec.getOutputFormat());
                } else if (index >= 0) {
                    byte[] pcm = copyOutput(index, info);
                    // The buffer is released right after copying, so the codec can reuse it while
                    // the listener runs.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    // Output decoded while a seek is pending belongs to the old position and is
                    // dropped.
                    if (pcm.length > 0 && pendingSeekUs < 0) {
                        deliverPcm(pcm, info.presentationTimeUs);
                    }
                }
            }
        } catch (Exception e) {
            FinLog.e(TAG, "decoding failed: " + e);
        } finally {
            // Resources are released before the end is reported, so the codec is already gone when
            // onPcmEnd runs.
            releaseResources();
            reportEnd();
        }
    }

    private void restartAt(long positionUs) {
        // Lands on the sync sample at or before the position, so the first PCM after a seek may
        // start a little earlier than asked.
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Flushing drops buffers queued for the old position.
        codec.flush();
        inputDone = false;
        outputDone = false;
    }

    private void deliverPcm(byte[] pcm, long presentationTimeUs) {
        OnPcmAvailableListener l = listener;
        // The stopped check keeps PCM from reaching the listener after stop.
        if (l != null && !stopped) {
            l.onPcm(pcm, presentationTimeUs);
        }
    }

    private void reportEnd() {
        // Only the first caller, stop or the decoding thread, reports the end.
        if (!endReported.compareAndSet(false, true)) {
            return;
        }
        OnPcmAvailableListener l = listener;
        if (l != null) {
            l.onPcmEnd();
        }
    }

    private void releaseResources() {
        synchronized (releaseLock) {
            if (released) {
                return;
            }
            // The release steps run outside the lock; the flag alone decides who runs them.
            released = true;
        }
        if (codec != null) {
            // Errors from stop and release are ignored so the extractor is still released.
            try {
                codec.stop();
            } catch (Exception ignore) {
            }
            try {
                codec.release();
            } catch (Exception ignore) {
            }
            codec = null;
        }
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception ignore) {
            }
            extractor = null;
        }
    }
}
