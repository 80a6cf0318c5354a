/*
 * Stores converted PCM in a byte ring sized to 200 ms of the destination format, with readIndex
 * and size guarded by the object's lock. write converts first, outside the lock, and then copies
 * in pieces as room frees up. read takes fixed-size chunks and wakes any blocked writer; after
 * release, reads return null and writes return at once.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.core.audio.AudioResample;

/**
 * Bounded FIFO of PCM between a writer (decoder or app) and the capture thread that reads it. The
 * writer's PCM is converted to the reader's format on the way in. A write blocks while the FIFO
 * is full, which paces the writer to the reader; release() wakes it and drops later writes.
 */
public class AudioBufferStream {
    private static final String TAG = "AudioBufferStream";
    private static final int CAPACITY_MS = 200;

    private final AudioResample resample;
    private final int dstChannels;
    private final byte[] ring;
    private int readIndex;
    private int size;
    private boolean released;

    public AudioBufferStream(int srcRate, int srcChannels, int srcFormat, int dstRate, int dstChannels, int dstFormat) {
        this.resample = new AudioResample(srcRate, srcChannels, srcFormat, dstRate, dstChannels, dstFormat);
        this.dstChannels = Math.max(1, dstChannels);
        int frameBytes = this.dstChannels * AudioUtil.bytesPerSample(dstFormat);
        // For 48000 Hz stereo 16-bit: 48000 * 200 / 1000 = 9600 frames, times 4 bytes, is 38400
        // bytes. The max keeps at least one frame when the integer division rounds a tiny rate
        // down to 0.
        this.ring = new byte[Math.max(frameBytes, dstRate * CAPACITY_MS / 1000 * frameBytes)];
    }

    public void write(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        byte[] data = resample.resample(pcm);
        int offset = 0;
        synchronized (this) {
            while (offset < data.length) {
                while (!released && size == ring.length) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (released) {
                    return;
                }
                // Data larger than the free space is copied over several rounds, with blocking
                // between them. An interrupt or a release partway through leaves the first part
                // buffered.
                int count = Math.min(data.length - offset, ring.length - size);
                // The free region starts size bytes after readIndex and may wrap. With a 10-byte
                // ring, readIndex 6 and size 3, writing 4 bytes puts 1 at index 9 and 3 at index
                // 0.
                int writeIndex = (readIndex + size) % ring.length;
                int first = Math.min(count, ring.length - writeIndex);
                System.arraycopy(data, offset, ring, writeIndex, first);
                System.arraycopy(data, offset + first, ring, 0, count - first);
                size += count;
                offset += count;
            }
        }
    }

    /**
     * The playback flag is for the caller's own local playback; the buffered data is the same.
     */
    public void write(byte[] pcm, Boolean playback) {
        write(pcm);
    }

    /**
     * Returns framesPerChannel frames (16-bit), or null when fewer are buffered.
     */
    public synchronized byte[] read(int framesPerChannel) {
        int length = framesPerChannel * dstChannels * 2;
        // Never returns a partial chunk; data stays buffered until a whole chunk is available.
        if (released || length <= 0 || size < length) {
            return null;
        }
        byte[] out = new byte[length];
        int first = Math.min(length, ring.length - readIndex);
        System.arraycopy(ring, readIndex, out, 0, first);
        System.arraycopy(ring, 0, out, first, length - first);
        readIndex = (readIndex + length) % ring.length;
        size -= length;
        notifyAll();
        return out;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        size = 0;
        readIndex = 0;
        resample.destroy();
        FinLog.d(TAG, "released");
        notifyAll();
    }
}
