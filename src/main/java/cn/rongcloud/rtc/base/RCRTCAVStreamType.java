/*
 * Stream kinds for audio, video or both, each with a media type code and a simulcast value that is
 * -1 for AUDIO and 1 for the two kinds that include video.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCAVStreamType {
    AUDIO(0, -1),
    VIDEO(1, 1),
    AUDIO_VIDEO(2, 1);

    private final int mediaType;
    private final int simulcast;

    RCRTCAVStreamType(int mediaType, int simulcast) {
        this.mediaType = mediaType;
        this.simulcast = simulcast;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getSimulcast() {
        return simulcast;
    }
}
