/*
 * Holds an audio frame's bytes; the array is kept as given, not copied.
 */
package cn.rongcloud.rtc.wrapper.module;

public class RCRTCIWAudioFrame {

    private final byte[] bytes;

    public RCRTCIWAudioFrame(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
