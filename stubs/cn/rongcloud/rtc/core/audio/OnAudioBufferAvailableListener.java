// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core.audio;

import java.nio.ByteBuffer;

public interface OnAudioBufferAvailableListener {
    void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int bytesPerSample);
}
