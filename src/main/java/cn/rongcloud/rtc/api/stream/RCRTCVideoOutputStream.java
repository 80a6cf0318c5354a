/*
 * Declares an outgoing video stream whose encoding settings are replaced by a config.
 */
package cn.rongcloud.rtc.api.stream;

public interface RCRTCVideoOutputStream extends RCRTCOutputStream {

    void setVideoConfig(RCRTCVideoStreamConfig config);
}
