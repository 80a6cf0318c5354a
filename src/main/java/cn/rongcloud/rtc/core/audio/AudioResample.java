/*
 * Converts each chunk in three steps: bytes to 16-bit samples, channel count, then sample rate,
 * and back to bytes in the target format. Only the rate step keeps state, the last frame and the
 * read position, so one instance must get the chunks of one stream in order. destroy resets that
 * state before a new stream.
 */
package cn.rongcloud.rtc.core.audio;

import android.media.AudioFormat;

/**
 * Streaming converter between PCM formats: sample format (8-bit, 16-bit, float), channel count
 * (down-mix by averaging, up-mix by repeating) and sample rate (linear interpolation). Keeps the
 * last frame and the fractional read position between calls, so chunks join without gaps.
 */
public class AudioResample {
    private final int srcRate;
    private final int srcChannels;
    private final int srcFormat;
    private final int dstRate;
    private final int dstChannels;
    private final int dstFormat;
    /**
     * Input frames advanced per output frame: 48000 to 16000 gives 3, 16000 to 48000 about 0.333.
     */
    private final double step;
    /**
     * Holds dstChannels samples because rate conversion runs after channel conversion.
     */
    private final short[] lastFrame;
    private boolean hasLastFrame;
    private double position;

    public AudioResample(int srcRate, int srcChannels, int srcFormat, int dstRate, int dstChannels, int dstFormat) {
        this.srcRate = srcRate;
        // Counts below 1 are treated as mono, so the divisions by these counts never divide by
        // zero.
        this.srcChannels = Math.max(1, srcChannels);
        this.srcFormat = srcFormat;
        this.dstRate = dstRate;
        this.dstChannels = Math.max(1, dstChannels);
        this.dstFormat = dstFormat;
        this.step = (double) srcRate / dstRate;
        this.lastFrame = new short[this.dstChannels];
    }

    /**
     * Returns the converted PCM, possibly empty when the input is too short to yield a frame.
     */
    public synchronized byte[] resample(byte[] input) {
        if (input == null || input.length == 0) {
            return new byte[0];
        }
        short[] samples = toShorts(input, srcFormat);
        // Integer division drops a trailing partial frame: 5 stereo samples make 2 frames.
        short[] frames = convertChannels(samples, samples.length / srcChannels);
        // Equal rates skip interpolation and leave the kept last frame and position untouched.
        short[] output = srcRate == dstRate ? frames : convertRate(frames);
        return fromShorts(output, dstFormat);
    }

    public synchronized void destroy() {
        hasLastFrame = false;
        position = 0;
    }

    private short[] convertChannels(short[] samples, int frameCount) {
        if (srcChannels == dstChannels) {
            // With no partial frame the input array itself is returned, uncopied.
            if (samples.length == frameCount * srcChannels) {
                return samples;
            }
            short[] trimmed = new short[frameCount * srcChannels];
            System.arraycopy(samples, 0, trimmed, 0, trimmed.length);
            return trimmed;
        }
        short[] out = new short[frameCount * dstChannels];
        for (int f = 0; f < frameCount; f++) {
            int in = f * srcChannels;
            if (dstChannels == 1) {
                // Down-mix to mono averages in int and truncates toward zero: stereo 100 and 201
                // give 150.
                int sum = 0;
                for (int c = 0; c < srcChannels; c++) {
                    sum += samples[in + c];
                }
                out[f] = (short) (sum / srcChannels);
            } else {
                for (int c = 0; c < dstChannels; c++) {
                    // Other counts copy channel by channel and repeat the last source channel when
                    // the target has more. Mono 7 becomes 7, 7, and stereo to four channels gives
                    // L, R, R, R. Four to two keeps the first two channels.
                    out[f * dstChannels + c] = samples[in + (c < srcChannels ? c : srcChannels - 1)];
                }
            }
        }
        return out;
    }

    /**
     * position is the read point in input frames; -1 stands for the last frame of the previous
     * chunk.
     */
    private short[] convertRate(short[] frames) {
        int channels = dstChannels;
        int frameCount = frames.length / channels;
        if (frameCount == 0) {
            return new short[0];
        }
        if (!hasLastFrame) {
            position = 0;
        }
        // Upper bound on output frames: 480 frames at step 3 give ceil(481 / 3) + 1 = 162 slots.
        int capacity = (int) Math.ceil((frameCount + 1) / step) + 1;
        short[] out = new short[capacity * channels];
        int written = 0;
        // Stops before the last frame because each output needs the frame after its index; with
        // step 3 and 480 frames, positions 0, 3, …, 477 give 160 outputs.
        while (position < frameCount - 1 && written < capacity) {
            int index = (int) Math.floor(position);
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                // Index -1 reads the kept last frame of the previous chunk.
                int s0 = index < 0 ? lastFrame[c] : frames[index * channels + c];
                int s1 = frames[(index + 1) * channels + c];
                out[written * channels + c] = (short) Math.round(s0 + (s1 - s0) * fraction);
            }
            written++;
            position += step;
        }
        // Shifts the read point onto the next chunk: 480 from the example becomes 0. Upsampling
        // 160 frames at step 1/3 ends near 159 and becomes about -1, so the next chunk starts
        // between the kept frame and its own first frame.
        position -= frameCount;
        // Keeps the last frame for interpolating across the next chunk boundary.
        System.arraycopy(frames, (frameCount - 1) * channels, lastFrame, 0, channels);
        hasLastFrame = true;
        // The buffer is returned as is only when full; otherwise a trimmed copy is made.
        if (written == capacity) {
            return out;
        }
        short[] result = new short[written * channels];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    private static short[] toShorts(byte[] input, int format) {
        switch (format) {
            case AudioFormat.ENCODING_PCM_8BIT: {
                short[] out = new short[input.length];
                for (int i = 0; i < input.length; i++) {
                    // 8-bit PCM is unsigned around 128: 0 maps to -32768, 128 to 0, 255 to 32512.
                    out[i] = (short) (((input[i] & 0xff) - 128) << 8);
                }
                return out;
            }
            case AudioFormat.ENCODING_PCM_FLOAT: {
                short[] out = new short[input.length / 4];
                for (int i = 0; i < out.length; i++) {
                    int j = i * 4;
                    // Float samples are read little-endian, clamped to [-1, 1] and scaled by
                    // 32767, so 0.5 becomes 16384 and 2.0 becomes 32767.
                    int bits = (input[j] & 0xff) | ((input[j + 1] & 0xff) << 8)
                            | ((input[j + 2] & 0xff) << 16) | ((input[j + 3] & 0xff) << 24);
                    float value = Math.max(-1f, Math.min(1f, Float.intBitsToFloat(bits)));
                    out[i] = (short) Math.round(value * Short.MAX_VALUE);
                }
                return out;
            }
            default: {
                short[] out = new short[input.length / 2];
                for (int i = 0; i < out.length; i++) {
                    // Default is 16-bit little-endian, with the high byte kept signed: bytes 0 and
                    // 1 give 256, bytes 255 and 255 give -1.
                    out[i] = (short) ((input[2 * i] & 0xff) | (input[2 * i + 1] << 8));
                }
                return out;
            }
        }
    }

    private static byte[] fromShorts(short[] samples, int format) {
        switch (format) {
            case AudioFormat.ENCODING_PCM_8BIT: {
                byte[] out = new byte[samples.length];
                for (int i = 0; i < samples.length; i++) {
                    // Inverse of the 8-bit read: keeps the high byte and recenters at 128, so the
                    // low 8 bits are lost.
                    out[i] = (byte) ((samples[i] >> 8) + 128);
                }
                return out;
            }
            case AudioFormat.ENCODING_PCM_FLOAT: {
                byte[] out = new byte[samples.length * 4];
                for (int i = 0; i < samples.length; i++) {
                    // Divides by 32768, so -32768 becomes exactly -1.0 and 32767 a little under
                    // 1.0.
                    int bits = Float.floatToIntBits(samples[i] / 32768f);
                    out[4 * i] = (byte) bits;
                    out[4 * i + 1] = (byte) (bits >> 8);
                    out[4 * i + 2] = (byte) (bits >> 16);
                    out[4 * i + 3] = (byte) (bits >> 24);
                }
                return out;
            }
            default: {
                byte[] out = new byte[samples.length * 2];
                for (int i = 0; i < samples.length; i++) {
                    // Written little-endian, low byte first, matching the 16-bit read.
                    out[2 * i] = (byte) samples[i];
                    out[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                return out;
            }
        }
    }
}
