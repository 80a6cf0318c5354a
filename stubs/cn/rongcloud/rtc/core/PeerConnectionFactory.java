// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnectionFactory {
    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private final AudioDeviceModule audioDeviceModule;
    private final List<PeerConnection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    public static Builder builder() {
        return new Builder();
    }

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        if (disposed) {
            return null;
        }
        // Unlike the WebRTC factory, no native peer connection is created here and there is no
        // failure path that returns null. The connection is a plain Java object, recorded so the
        // factory can recompute audio device state from it.
        PeerConnection connection = new PeerConnection(this, rtcConfig, constraints, observer);
        connections.add(connection);
        return connection;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /**
     * This stub also disposes every peer connection it created. The WebRTC factory's dispose frees
     * only its own native objects and expects callers to dispose their connections before it.
     */
    public void dispose() {
        disposed = true;
        for (PeerConnection connection : connections) {
            connection.dispose();
        }
        onMediaChanged();
    }

    void onPeerConnectionDisposed(PeerConnection connection) {
        connections.remove(connection);
        onMediaChanged();
    }

    int getAudioInputLevel() {
        return audioDeviceModule instanceof CustomAudioDeviceModule
                ? ((CustomAudioDeviceModule) audioDeviceModule).getInputLevel() : 0;
    }

    synchronized void onMediaChanged() {
        boolean recording = false;
        boolean playing = false;
        for (PeerConnection connection : connections) {
            recording |= connection.isSendingAudio();
            playing |= connection.isReceivingAudio();
        }
        if (audioDeviceModule instanceof CustomAudioDeviceModule) {
            CustomAudioDeviceModule module = (CustomAudioDeviceModule) audioDeviceModule;
            module.setRecording(recording);
            module.setPlayout(playing);
        }
    }
}
