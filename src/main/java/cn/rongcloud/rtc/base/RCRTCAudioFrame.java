/*
 * Mutable holder for one block of audio bytes, plus the channel count, sample rate and bytes per
 * sample needed to read them; the setters store values as given, without checks.
 */
package cn.rongcloud.rtc.base;

public class RCRTCAudioFrame {
    /**
     * The array is kept by reference, so later writes by the caller show through getBytes.
     */
    private byte[] bytes;
    private int channels;
    private int sampleRate;
    private int bytesPerSample;

    public RCRTCAudioFrame() {
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }
}
