// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames,
            long absoluteCaptureTimestampMs);
}
