// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }

    public AudioSource getAudioSource() {
        return source;
    }

    public void addSink(AudioTrackSink sink) {
        sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    /** Decoded 16-bit PCM of an enabled remote track goes to each sink. */
    void deliver(byte[] pcm, int sampleRate, int channels) {
        if (enabled()) {
            for (AudioTrackSink sink : sinks) {
                sink.onData(ByteBuffer.wrap(pcm), 16, sampleRate, channels, pcm.length / 2 / channels,
                        System.currentTimeMillis());
            }
        }
    }
}
