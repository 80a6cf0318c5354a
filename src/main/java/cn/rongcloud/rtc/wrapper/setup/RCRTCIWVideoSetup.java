/*
 * Video setup with one flag, fixed at construction: whether a tiny stream is enabled.
 */
package cn.rongcloud.rtc.wrapper.setup;

public class RCRTCIWVideoSetup {

    private final boolean enableTinyStream;

    public RCRTCIWVideoSetup(boolean enableTinyStream) {
        this.enableTinyStream = enableTinyStream;
    }

    public boolean isEnableTinyStream() {
        return enableTinyStream;
    }
}
