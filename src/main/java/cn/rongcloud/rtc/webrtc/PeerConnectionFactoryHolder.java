/*
 * Holds one media factory and the current audio constraints. Peer connections and local media
 * streams are passed straight through to the factory. bindingTrack creates a source of the right
 * kind, makes a track from it and stores the track on the resource. The constraints can be swapped
 * at any time and affect only later audio sources.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Wraps the media engine's factory: peer connections, local media streams and the tracks of local
 * resources.
 */
public class PeerConnectionFactoryHolder {

    private static final String TAG = "PeerConnectionFactoryHolder";

    private final PeerConnectionFactory factory;
    /**
     * Volatile, so that a value set by setAudioConstraints on one thread is seen by the next
     * bindingTrack on another thread. It may be null.
     */
    private volatile MediaConstraints audioConstraints;

    public PeerConnectionFactoryHolder(PeerConnectionFactory factory, MediaConstraints audioConstraints) {
        this.factory = factory;
        this.audioConstraints = audioConstraints;
    }

    /**
     * Used for the audio sources created from now on.
     */
    public void setAudioConstraints(MediaConstraints audioConstraints) {
        this.audioConstraints = audioConstraints;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return factory.createPeerConnection(rtcConfig, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String streamId) {
        return factory.createLocalMediaStream(streamId);
    }

    /**
     * Gives the resource a track of its media type, unless it has one already. Track ids are
     * "streamId_audio" and "streamId_video".
     */
    public void bindingTrack(IStreamResource resource) {
        // A resource that already has a track is skipped, so calling this twice never creates a
        // second source or track.
        if (resource == null || resource.getTrack() != null) {
            return;
        }
        String streamId = resource.getStreamId();
        if (resource.getMediaType() == RCRTCMediaType.AUDIO) {
            // The field is read once, so the null check and the use always see the same value. A
            // null value is replaced by empty constraints.
            MediaConstraints constraints = audioConstraints;
            AudioSource source = factory.createAudioSource(constraints == null ? new MediaConstraints() : constraints);
            resource.setTrack(factory.createAudioTrack(streamId + "_audio", source));
        } else {
            VideoSource source = factory.createVideoSource(false);
            resource.setTrack(factory.createVideoTrack(streamId + "_video", source));
        }
        FinLog.d(TAG, "bindingTrack streamId: " + streamId);
    }
}
