// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final String CRLF = "\r\n";
    private static final int AUDIO_BYTES_PER_MS = 4;
    private static final int VIDEO_BYTES_PER_MS = 62;

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public enum BundlePolicy {
        BALANCED,
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE,
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA,
        ECDSA
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public Boolean enableDtlsSrtp;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);

        void onTrack(RtpTransceiver transceiver);
    }

    private static class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String mLine;
        final List<String> codecLines = new ArrayList<>();
        final List<String[]> msids = new ArrayList<>();

        void addMsid(String streamId, String trackId) {
            for (String[] msid : msids) {
                if (msid[1].equals(trackId)) {
                    return;
                }
            }
            msids.add(new String[]{streamId, trackId});
        }
    }

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final ThreadPoolExecutor signalingThread;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, RtpSender> senders = new HashMap<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Long> ssrcs = new HashMap<>();
    private final Random random = new Random();
    private final long sessionId = Math.abs(new Random().nextLong() % 1000000000000L);
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private int sdpVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private long connectedAtMs;
    private volatile boolean closed;

    /**
     * Of the configuration, only enableDtlsSrtp is ever read, and the constraints argument is
     * ignored. ICE servers, the TCP, bundle, rtcp-mux and gathering policies and keyType have no
     * effect here, while the native engine applies them to the connection it builds.
     */
    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, MediaConstraints constraints, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        signalingThread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "PeerConnection-signaling");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    private void post(final Runnable task) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "signaling task failed", e);
                }
            }
        });
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("PeerConnection is closed");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer(constraints)));
            }
        });
    }

    /**
     * The constraints argument is never read here, while the native engine applies answer
     * constraints.
     */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("PeerConnection is closed");
                    return;
                }
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remoteDescription == null) {
                    sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        buildAnswer(parse(remoteDescription.description))));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed || sdp == null) {
                    sdpObserver.onSetFailure(closed ? "PeerConnection is closed" : "SessionDescription is null");
                    return;
                }
                // Only an ANSWER is checked against the signaling state, so a local OFFER is
                // accepted even in HAVE_REMOTE_OFFER. The native engine rejects that offer as a
                // wrong-state call.
                if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                localDescription = sdp;
                changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                gatherCandidates();
                connectIfReady();
                factory.onMediaChanged();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed || sdp == null) {
                    sdpObserver.onSetFailure(closed ? "PeerConnection is closed" : "SessionDescription is null");
                    return;
                }
                // As in setLocalDescription, a remote OFFER is accepted in any state, including
                // HAVE_LOCAL_OFFER, where the native engine fails the call.
                if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                List<Section> sections = parse(sdp.description);
                if (sections.isEmpty()) {
                    sdpObserver.onSetFailure("Remote description has no media section");
                    return;
                }
                remoteDescription = sdp;
                changeSignalingState(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                List<RtpReceiver> added = updateRemoteTracks(sections);
                connectIfReady();
                factory.onMediaChanged();
                // First-packet callbacks fire as soon as the remote description is applied,
                // although no media has arrived. The native engine raises them only when the first
                // packet of each receiver comes in.
                for (RtpReceiver receiver : added) {
                    receiver.onFirstPacketReceived();
                }
            }
        });
    }

    /**
     * This only records the stream. onRenegotiationNeeded is never fired, while the native engine
     * signals renegotiation after a stream is added.
     */
    public boolean addStream(MediaStream stream) {
        if (closed || stream == null || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public boolean containStream(MediaStream stream) {
        return localStreams.contains(stream);
    }

    public MediaStream getStream(String id) {
        for (MediaStream stream : localStreams) {
            if (stream.getId().equals(id)) {
                return stream;
            }
        }
        return null;
    }

    public int getStreamSize() {
        return localStreams.size();
    }

    public synchronized List<RtpSender> getCurrentSenders() {
        List<RtpSender> current = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.allTracks()) {
                if (!ids.add(track.id())) {
                    continue;
                }
                RtpSender sender = senders.get(track.id());
                if (sender == null || sender.track() != track) {
                    sender = new RtpSender(track);
                    senders.put(track.id(), sender);
                }
                current.add(sender);
            }
        }
        senders.keySet().retainAll(ids);
        return current;
    }

    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed || statsObserver == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(buildReports(track));
            }
        });
        return true;
    }

    public boolean isClose() {
        return closed;
    }

    /**
     * Local streams are only dropped from the list, not disposed, whereas the native engine's
     * dispose also disposes each local stream. Signaling and ICE states become CLOSED on the
     * signaling thread with no observer callback.
     */
    public void dispose() {
        List<RtpSender> oldSenders;
        List<RtpReceiver> oldReceivers;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            oldSenders = new ArrayList<>(senders.values());
            senders.clear();
        }
        localStreams.clear();
        final List<RtpReceiver> receiversToDispose = new ArrayList<>();
        post(new Runnable() {
            @Override
            public void run() {
                receiversToDispose.addAll(receivers.values());
                receivers.clear();
                for (MediaStream stream : remoteStreams.values()) {
                    stream.dispose();
                }
                remoteStreams.clear();
                signalingState = SignalingState.CLOSED;
                iceConnectionState = IceConnectionState.CLOSED;
                for (RtpReceiver receiver : receiversToDispose) {
                    receiver.dispose();
                }
            }
        });
        for (RtpSender sender : oldSenders) {
            sender.dispose();
        }
        factory.onPeerConnectionDisposed(this);
    }

    boolean isSendingAudio() {
        if (closed || remoteDescription == null) {
            return false;
        }
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isReceivingAudio() {
        if (closed) {
            return false;
        }
        for (RtpReceiver receiver : receivers.values()) {
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(receiver.track().kind())) {
                return true;
            }
        }
        return false;
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /**
     * Gathering is simulated. One fixed loopback host candidate with sdpMid "0" is reported, and
     * gathering completes at once. Because the state never returns to NEW, this happens only for
     * the first local description. The native engine gathers from network interfaces and the
     * configured ICE servers.
     */
    private void gatherCandidates() {
        if (iceGatheringState != IceGatheringState.NEW) {
            return;
        }
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag " + iceUfrag));
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    /**
     * CONNECTED is reported as soon as both descriptions exist, with no connectivity checks or
     * transport behind it. The native engine reports CONNECTED only after ICE checks succeed. Once
     * connected, no later description changes the state.
     */
    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null || iceConnectionState == IceConnectionState.CONNECTED) {
            return;
        }
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceConnectionState);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        iceConnectionState = IceConnectionState.CONNECTED;
        connectedAtMs = System.currentTimeMillis();
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(iceConnectionState);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private List<RtpReceiver> updateRemoteTracks(List<Section> sections) {
        Set<String> localIds = new HashSet<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.allTracks()) {
                localIds.add(track.id());
            }
        }
        Map<String, String[]> wanted = new LinkedHashMap<>();
        for (Section section : sections) {
            if ("recvonly".equals(section.direction) || "inactive".equals(section.direction)) {
                continue;
            }
            for (String[] msid : section.msids) {
                if (!localIds.contains(msid[1])) {
                    wanted.put(msid[1], new String[]{section.kind, msid[0], section.mid});
                }
            }
        }

        List<MediaStream> removedStreams = new ArrayList<>();
        List<RtpReceiver> removedReceivers = new ArrayList<>();
        Map<String, MediaStream> addedStreams = new LinkedHashMap<>();
        List<RtpReceiver> addedReceivers = new ArrayList<>();
        List<MediaStream> addedReceiverStreams = new ArrayList<>();
        List<String> addedMids = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, RtpReceiver> entry : new ArrayList<>(receivers.entrySet())) {
                if (!wanted.containsKey(entry.getKey())) {
                    removedReceivers.add(entry.getValue());
                    receivers.remove(entry.getKey());
                }
            }
            for (MediaStream stream : remoteStreams.values()) {
                boolean keep = false;
                for (MediaStreamTrack track : stream.allTracks()) {
                    keep |= wanted.containsKey(track.id());
                }
                if (!keep) {
                    removedStreams.add(stream);
                }
            }
            for (Map.Entry<String, String[]> entry : wanted.entrySet()) {
                if (receivers.containsKey(entry.getKey())) {
                    continue;
                }
                String[] info = entry.getValue();
                MediaStreamTrack track = MediaStreamTrack.AUDIO_TRACK_KIND.equals(info[0])
                        ? new AudioTrack(entry.getKey(), new AudioSource(null))
                        : new VideoTrack(entry.getKey(), new VideoSource(false));
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.put(entry.getKey(), receiver);
                MediaStream stream = addedStreams.get(info[1]);
                if (stream == null) {
                    stream = remoteStreams.get(info[1]);
                    if (stream == null || removedStreams.contains(stream)) {
                        stream = new MediaStream(info[1]);
                        addedStreams.put(info[1], stream);
                    }
                }
                stream.addTrack(track);
                addedReceivers.add(receiver);
                addedReceiverStreams.add(stream);
                addedMids.add(info[2]);
            }
        }

        for (MediaStream stream : removedStreams) {
            observer.onRemoveStream(stream);
        }
        synchronized (this) {
            for (RtpReceiver receiver : removedReceivers) {
                for (MediaStream stream : remoteStreams.values()) {
                    stream.removeTrack(receiver.track());
                }
            }
            for (MediaStream stream : removedStreams) {
                remoteStreams.remove(stream.getId());
            }
            remoteStreams.putAll(addedStreams);
        }
        for (RtpReceiver receiver : removedReceivers) {
            receiver.dispose();
        }
        for (MediaStream stream : addedStreams.values()) {
            observer.onAddStream(stream);
        }
        for (int i = 0; i < addedReceivers.size(); i++) {
            RtpReceiver receiver = addedReceivers.get(i);
            observer.onAddTrack(receiver, new MediaStream[]{addedReceiverStreams.get(i)});
            observer.onTrack(new RtpTransceiver(addedMids.get(i), receiver));
        }
        return addedReceivers;
    }

    private String buildOffer(MediaConstraints constraints) {
        List<Section> sections = new ArrayList<>();
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.allTracks()) {
                boolean receive = constraints != null && "true".equals(constraints.find(
                        MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind()) ? "OfferToReceiveAudio" : "OfferToReceiveVideo"));
                Section section = newSection(track.kind(), receive ? "sendrecv" : "sendonly", null);
                section.addMsid(stream.getId(), track.id());
                sections.add(section);
                hasAudio |= MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind());
                hasVideo |= MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind());
            }
        }
        if (!hasAudio && constraints != null && "true".equals(constraints.find("OfferToReceiveAudio"))) {
            sections.add(newSection(MediaStreamTrack.AUDIO_TRACK_KIND, "recvonly", null));
        }
        if (!hasVideo && constraints != null && "true".equals(constraints.find("OfferToReceiveVideo"))) {
            sections.add(newSection(MediaStreamTrack.VIDEO_TRACK_KIND, "recvonly", null));
        }
        return buildSdp(sections, true);
    }

    private String buildAnswer(List<Section> offer) {
        List<Section> sections = new ArrayList<>();
        List<MediaStreamTrack> unused = new ArrayList<>();
        Map<MediaStreamTrack, String> streamOf = new HashMap<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.allTracks()) {
                unused.add(track);
                streamOf.put(track, stream.getId());
            }
        }
        for (Section remote : offer) {
            boolean remoteSends = !"recvonly".equals(remote.direction) && !"inactive".equals(remote.direction);
            boolean remoteReceives = !"sendonly".equals(remote.direction) && !"inactive".equals(remote.direction);
            MediaStreamTrack local = null;
            if (remoteReceives) {
                for (MediaStreamTrack track : unused) {
                    if (track.kind().equals(remote.kind)) {
                        local = track;
                        break;
                    }
                }
                unused.remove(local);
            }
            String direction = local != null ? (remoteSends ? "sendrecv" : "sendonly") : (remoteSends ? "recvonly" : "inactive");
            Section section = newSection(remote.kind, direction, remote);
            if (local != null) {
                section.addMsid(streamOf.get(local), local.id());
            }
            sections.add(section);
        }
        return buildSdp(sections, false);
    }

    private Section newSection(String kind, String direction, Section remote) {
        Section section = new Section();
        section.kind = kind;
        section.direction = direction;
        if (remote != null) {
            section.mid = remote.mid;
            // The answer reuses the offer's m-line with the port replaced by 9, plus every offered
            // codec line unchanged. No intersection with local codec support takes place, unlike
            // the native engine's negotiation.
            section.mLine = remote.mLine.replaceFirst("^m=(\\S+) \\S+", "m=$1 9");
            section.codecLines.addAll(remote.codecLines);
        } else if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            section.mLine = "m=audio 9 UDP/TLS/RTP/SAVPF 111";
            Collections.addAll(section.codecLines,
                    "a=rtpmap:111 opus/48000/2",
                    "a=rtcp-fb:111 transport-cc",
                    "a=fmtp:111 minptime=10;useinbandfec=1");
        } else {
            section.mLine = "m=video 9 UDP/TLS/RTP/SAVPF 96 98";
            Collections.addAll(section.codecLines,
                    "a=rtpmap:96 VP8/90000",
                    "a=rtcp-fb:96 goog-remb",
                    "a=rtcp-fb:96 nack",
                    "a=rtcp-fb:96 nack pli",
                    "a=rtpmap:98 H264/90000",
                    "a=rtcp-fb:98 goog-remb",
                    "a=rtcp-fb:98 nack",
                    "a=rtcp-fb:98 nack pli",
                    "a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
        }
        return section;
    }

    private String buildSdp(List<Section> sections, boolean offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        List<String> streamIds = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            if (section.mid == null) {
                section.mid = String.valueOf(i);
            }
            bundle.append(' ').append(section.mid);
            for (String[] msid : section.msids) {
                if (!streamIds.contains(msid[0])) {
                    streamIds.add(msid[0]);
                }
            }
        }
        if (!sections.isEmpty()) {
            sdp.append(bundle).append(CRLF);
        }
        sdp.append("a=msid-semantic: WMS");
        for (String streamId : streamIds) {
            sdp.append(' ').append(streamId);
        }
        sdp.append(CRLF);
        boolean dtls = config == null || config.enableDtlsSrtp == null || config.enableDtlsSrtp;
        for (Section section : sections) {
            sdp.append(section.mLine).append(CRLF);
            sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=ice-ufrag:").append(iceUfrag).append(CRLF);
            sdp.append("a=ice-pwd:").append(icePwd).append(CRLF);
            sdp.append("a=ice-options:trickle").append(CRLF);
            if (dtls) {
                sdp.append("a=fingerprint:sha-256 ").append(fingerprint()).append(CRLF);
                sdp.append("a=setup:").append(offer ? "actpass" : "active").append(CRLF);
            }
            sdp.append("a=mid:").append(section.mid).append(CRLF);
            sdp.append("a=").append(section.direction).append(CRLF);
            for (String[] msid : section.msids) {
                sdp.append("a=msid:").append(msid[0]).append(' ').append(msid[1]).append(CRLF);
            }
            sdp.append("a=rtcp-mux").append(CRLF);
            for (String line : section.codecLines) {
                sdp.append(line).append(CRLF);
            }
            for (String[] msid : section.msids) {
                long ssrc = ssrcOf(msid[1]);
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append(CRLF);
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(msid[0]).append(' ').append(msid[1]).append(CRLF);
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        if (sdp == null) {
            return sections;
        }
        Section current = null;
        for (String raw : sdp.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section();
                int space = line.indexOf(' ');
                current.kind = line.substring(2, space > 0 ? space : line.length());
                current.mLine = line;
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=sendrecv")
                    || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                if (parts.length >= 2) {
                    current.addMsid(parts[0], parts[1]);
                }
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] parts = line.substring(line.indexOf(" msid:") + 6).split(" ");
                if (parts.length >= 2) {
                    current.addMsid(parts[0], parts[1]);
                }
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                current.codecLines.add(line);
            }
        }
        return sections;
    }

    private synchronized long ssrcOf(String trackId) {
        Long ssrc = ssrcs.get(trackId);
        if (ssrc == null) {
            ssrc = (long) (random.nextInt(Integer.MAX_VALUE - 1) + 1);
            ssrcs.put(trackId, ssrc);
        }
        return ssrc;
    }

    /**
     * The fingerprint comes from a Random seeded with the session id, so it stays fixed for the
     * connection. No certificate lies behind it, whereas the native engine hashes its DTLS
     * certificate, which it generates from keyType.
     */
    private String fingerprint() {
        StringBuilder fp = new StringBuilder();
        Random seeded = new Random(sessionId);
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                fp.append(':');
            }
            fp.append(String.format("%02X", seeded.nextInt(256)));
        }
        return fp.toString();
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        Random random = new Random();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    /**
     * Every figure is synthesized, not measured. Bytes grow at a fixed 4 per ms for audio and 62
     * per ms for video from the time of connection. Packets are bytes / 1000, packetsLost is
     * always 0 and googRtt is always 1. For example, a video receiver 2000 ms after connecting
     * reports 124000 bytesReceived and 124 packetsReceived. The native engine reports measured
     * counters instead.
     */
    private StatsReport[] buildReports(MediaStreamTrack filter) {
        long now = System.currentTimeMillis();
        long elapsed = connectedAtMs > 0 && !closed ? now - connectedAtMs : 0;
        List<StatsReport> reports = new ArrayList<>();
        long totalSent = 0;
        long totalReceived = 0;
        for (RtpSender sender : getCurrentSenders()) {
            MediaStreamTrack track = sender.track();
            boolean audio = track instanceof AudioTrack;
            long frames = audio ? 0 : ((VideoTrack) track).getVideoSource().getFramesCaptured();
            boolean flowing = audio || frames > sender.framesSent;
            if (track.enabled() && remoteDescription != null && elapsed > 0 && flowing) {
                sender.bytesSent += (now - Math.max(sender.sentAtMs, connectedAtMs))
                        * (audio ? AUDIO_BYTES_PER_MS : VIDEO_BYTES_PER_MS);
            }
            sender.sentAtMs = now;
            sender.framesSent = frames;
            long bytes = sender.bytesSent;
            totalSent += bytes;
            if (filter != null && filter != track) {
                continue;
            }
            long ssrc = ssrcOf(track.id());
            List<StatsReport.Value> values = new ArrayList<>();
            values.add(new StatsReport.Value("ssrc", String.valueOf(ssrc)));
            values.add(new StatsReport.Value("googTrackId", track.id()));
            values.add(new StatsReport.Value("mediaType", track.kind()));
            values.add(new StatsReport.Value("bytesSent", String.valueOf(bytes)));
            values.add(new StatsReport.Value("packetsSent", String.valueOf(bytes / 1000)));
            values.add(new StatsReport.Value("packetsLost", "0"));
            if (audio) {
                values.add(new StatsReport.Value("audioInputLevel",
                        String.valueOf(track.enabled() ? factory.getAudioInputLevel() : 0)));
            } else {
                VideoSource source = ((VideoTrack) track).getVideoSource();
                values.add(new StatsReport.Value("googFrameWidthSent", String.valueOf(source.getSentWidth())));
                values.add(new StatsReport.Value("googFrameHeightSent", String.valueOf(source.getSentHeight())));
                values.add(new StatsReport.Value("googFrameRateSent", String.valueOf(flowing ? source.getSentFps() : 0)));
            }
            reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now,
                    values.toArray(new StatsReport.Value[0])));
        }
        List<RtpReceiver> currentReceivers;
        synchronized (this) {
            currentReceivers = new ArrayList<>(receivers.values());
        }
        for (RtpReceiver receiver : currentReceivers) {
            MediaStreamTrack track = receiver.track();
            boolean audio = track instanceof AudioTrack;
            long bytes = elapsed * (audio ? AUDIO_BYTES_PER_MS : VIDEO_BYTES_PER_MS);
            totalReceived += bytes;
            if (filter != null && filter != track) {
                continue;
            }
            long ssrc = ssrcOf(track.id());
            reports.add(new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("ssrc", String.valueOf(ssrc)),
                    new StatsReport.Value("googTrackId", track.id()),
                    new StatsReport.Value("mediaType", track.kind()),
                    new StatsReport.Value("bytesReceived", String.valueOf(bytes)),
                    new StatsReport.Value("packetsReceived", String.valueOf(bytes / 1000)),
                    new StatsReport.Value("packetsLost", "0")}));
        }
        if (filter == null) {
            reports.add(new StatsReport("Conn-0-0", "googCandidatePair", now, new StatsReport.Value[]{
                    new StatsReport.Value("googActiveConnection", String.valueOf(iceConnectionState == IceConnectionState.CONNECTED)),
                    new StatsReport.Value("googLocalAddress", "127.0.0.1:9"),
                    new StatsReport.Value("googRemoteAddress", "127.0.0.1:9"),
                    new StatsReport.Value("googRtt", "1"),
                    new StatsReport.Value("bytesSent", String.valueOf(totalSent)),
                    new StatsReport.Value("bytesReceived", String.valueOf(totalReceived))}));
        }
        return reports.toArray(new StatsReport[0]);
    }
}
