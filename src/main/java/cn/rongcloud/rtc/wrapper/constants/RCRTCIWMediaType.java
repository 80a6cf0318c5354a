/*
 * Media a stream or request covers; AUDIO_VIDEO means both audio and video.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWMediaType {
    AUDIO,
    VIDEO,
    AUDIO_VIDEO
}
