/*
 * Wraps one WebRTC PeerConnection, built in the constructor from the config's SRTP switch, and
 * offers blocking wrappers for SDP negotiation. syncCreateAndSetOffer, syncCreateAnswer and
 * syncSetRemoteDescription each start an asynchronous call, then hold the calling thread on an
 * AsyncResult until an observer callback stores either a value or an error code. Remote SDP and
 * generated answers are rewritten by RTCSDPTools for codec and bitrate preferences before being
 * applied. PCObserver forwards connection events to the RTCConnectionEvents listener and attaches
 * frame decryptors to incoming tracks, while bindStreamEncryption attaches encryptors to local
 * senders. Stream operations share mConnectionLock with release, which disposes the connection and
 * clears the listener.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.core.RtpTransceiver;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.crypto.CustomFrameDecryptorFactory;
import cn.rongcloud.rtc.crypto.CustomFrameEncryptorFactory;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTCConnectionHolder {
    private static final String TAG = "RTCConnectionHolder";
    /**
     * RTCConnection 连接状态变更消息
     */
    private RTCConnectionEvents events;
    /**
     * Created once in the constructor and never reassigned; callers go through isAvailable first,
     * which treats both null and a closed connection as unusable.
     */
    private PeerConnection mConnection;
    /**
     * Source of the SRTP, codec, audio bitrate, stereo and audio/video encryption switches read
     * throughout the class.
     */
    private RCRTCConfigImpl mRTCConfig;
    private PeerConnectionFactoryHolder factory;
    /**
     * PeerConnection 事件代理
     */
    private final PCObserver pcObserver = new PCObserver();
    /**
     * Optional constraint key whose value is kept equal to the enableDtlsSrtp setting in
     * createRongRTCConnectionInternal.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    // Lock for mConnection.
    private Object mConnectionLock = new Object();
    /**
     * Becomes true only when a remote description is applied successfully and goes back to false
     * on release; read through everOfferIsCreated().
     */
    private boolean everOfferIsCreated;
    /**
     * Senders found by getSendersByTrackId, keyed by their track id; release disposes each of them
     * and then drops the map.
     */
    private Map<String, RtpSender> cachedRtpSenders = new HashMap<String, RtpSender>();

    /**
     * Collaborators are stored before the connection is created because
     * createRongRTCConnectionInternal reads mRTCConfig and factory and registers pcObserver, whose
     * callbacks read events.
     */
    public RTCConnectionHolder(PeerConnectionFactoryHolder holder, RCRTCConfigImpl rtcConfig, RTCConnectionEvents observer) {
        factory = holder;
        mRTCConfig = rtcConfig;
        events = observer;

        /*
         * 创建PeerConnection连接
         */
        createRongRTCConnectionInternal();
    }

    /**
     * Reads mConnection once into blinkConnection so the offer is created on the same instance the
     * observer was given; fails at once with RongRTCCodeRTCConnectionIsNull when the connection is
     * unusable, and tolerates a null callback throughout.
     */
    private void createAndSetOffer(final String roomId, final boolean restartIce, final int maxBitrate, final IRCRTCResultDataCallback<SessionDescription> callback) {
        ReportUtil.libTask(ReportUtil.TAG.CREATEOFFER, "restartIce", restartIce);
        final PeerConnection blinkConnection = mConnection;
        if (!isAvailable()) {
            ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Null");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
            }
            return;
        }
        FinLog.d(TAG, " Create OFFER");
        // The observer receives the connection and maxBitrate and reports back through the
        // listener; on success the local user/track mapping is refreshed from the SDP before the
        // caller sees it, and any local error becomes RongRTCCodeSessionNegotiateOfferError.
        RTCLocalSdpObserver observer = new RTCLocalSdpObserver(roomId, mRTCConfig, blinkConnection, maxBitrate, new RTCLocalSdpObserver.RTCSdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(SessionDescription localSDP) {
                RTCSDPTools.resetLocalUserIdTrackIdMap(localSDP.description);

                if (callback != null) {
                    callback.onSuccess(localSDP);
                }
            }

            @Override
            public void onLocalSetError(String errorMsg) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
                }
            }
        });
        // Availability is checked again after building the observer because this method takes no
        // lock and release may run on another thread in between.
        if (isAvailable()) {
            blinkConnection.createOffer(observer, getSdpMediaConstraints(restartIce));
        } else {
            ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Released");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
            }
        }
    }

    private void createRongRTCConnectionInternal() {
        FinLog.d(TAG, "Create RongRTC connection.");
        MediaConstraints pcConstraints = new MediaConstraints();
        ArrayList<PeerConnection.IceServer> ices = new ArrayList<PeerConnection.IceServer>();
        // The ICE server list is empty, so no STUN or TURN server is configured on this
        // connection.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(ices);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        // The SRTP switch drives both the configuration flag and the constraint so they agree:
        // enabled gives enableDtlsSrtp TRUE with DtlsSrtpKeyAgreement "true", disabled gives FALSE
        // with "false".
        if (mRTCConfig.isSRTPEnable()) {
            rtcConfig.enableDtlsSrtp = Boolean.TRUE;
            pcConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(true)));
            FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(true));
        } else {
            rtcConfig.enableDtlsSrtp = Boolean.FALSE;
            pcConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(false)));
            FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(false));
        }

        // pcObserver is registered here, so its callbacks can arrive as soon as the connection
        // exists; they reach the listener only through the events field.
        mConnection = factory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);

        FinLog.d(TAG, "RongRTC connection created." + mConnection);

        // Turns on native tracing to logcat at the default level once the connection has been
        // created.
        Logging.enableTracing("logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
    }

    /**
     * Returns null rather than an empty list when the connection is unusable; getSendersByTrackId
     * depends on that null to skip its scan.
     */
    private List<RtpSender> getCurrentSenders() {
        if (isAvailable()) {
            return mConnection.getCurrentSenders();
        }
        return null;
    }

    /**
     * Shared by offers and answers: audio and video receive are always mandatory, and the optional
     * IceRestart value follows the flag. Example: restartIce true yields OfferToReceiveVideo=true,
     * OfferToReceiveAudio=true and IceRestart=true; syncCreateAnswer always passes false.
     */
    private MediaConstraints getSdpMediaConstraints(boolean restartIce) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (restartIce) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        } else {
            constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
        }
        return constraints;
    }

    /**
     * Scans the current senders, stores the one whose track id equals trackId in cachedRtpSenders
     * and returns the cached entry, so a sender cached on an earlier call is still returned; when
     * the connection is unusable it returns null without consulting the cache.
     */
    private RtpSender getSendersByTrackId(String trackId) {

        List<RtpSender> listSenders = getCurrentSenders();


        if (null == listSenders) {
            return null;
        }

        for (RtpSender sender : listSenders) {
            MediaStreamTrack track = sender.track();
            if (track.id().equals(trackId)) {
                cachedRtpSenders.put(trackId, sender);
            } else {
                sender.dispose();
            }
        }

        return cachedRtpSenders.get(trackId);

    }

    /**
     * Copies mConnection into a local so the null test and isClose() are made on the same
     * reference.
     */
    public boolean isAvailable() {
        PeerConnection connection = mConnection;
        return connection != null && !connection.isClose();
    }

    /**
     * Synchronized on the holder itself rather than mConnectionLock, so remote-description calls
     * serialize with each other but not with the stream methods; the SDP text is rewritten in up
     * to three passes before being applied.
     */
    private synchronized void onSetRemoteDescription(final
                                                     SessionDescription origRemoteSdp,
                                                     int maxBitrate,
                                                     int minBitrate,
                                                     int tinyMinBitrate,
                                                     int tinyMaxBitrate,
                                                     final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SETREMOTESDP, "desc", "setRemoteSDP");
        final PeerConnection blinkConnection = mConnection;
        if (!isAvailable() && blinkConnection != null) {
            FinLog.e(TAG, "blinkConnection == null，give up the setRemoteDescription");

            ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP, "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Null or Closing");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
            }
            return;
        }

        // Strip unwanted codecs.
        String sdpString = RTCSDPTools.preferRemoteCodec(origRemoteSdp.description, "H264", false, maxBitrate, minBitrate, tinyMinBitrate, tinyMaxBitrate);

        FinLog.d(TAG, "audioConfig: audio option for remote sdp audio bitrate : " + mRTCConfig.getAudioBitrate() + " , codecType :" + mRTCConfig.getAudioCodecType().name());
        // Second pass prefers the configured audio codec by its enum name, putting the configured
        // audio bitrate in the maximum slot while reusing the minimum and tiny bounds given for
        // video.
        sdpString = RTCSDPTools.preferRemoteCodec(sdpString, mRTCConfig.getAudioCodecType().name(), true, mRTCConfig.getAudioBitrate(), minBitrate, tinyMinBitrate, tinyMaxBitrate);

        // Opus start bitrate and stereo are written only when a bitrate is configured or stereo is
        // on; with bitrate 0 and stereo off, the SDP keeps what the two codec passes produced.
        if (mRTCConfig.getAudioBitrate() > 0 || mRTCConfig.isStereo()) {
            sdpString = RTCSDPTools.setStartBitrate("opus", false, sdpString, mRTCConfig.getAudioBitrate(), mRTCConfig.isStereo());
        }

        // Keeps the original type, offer or answer, and replaces only the text.
        final SessionDescription sdpRemote = new SessionDescription(origRemoteSdp.type, sdpString);

        FinLog.i(TAG, "setRemoteDescription: \r\n" + sdpRemote.description);

        // Success sets everOfferIsCreated and refreshes the remote user/track mapping before
        // notifying; unlike createAndSetOffer the callback is used without a null check, so
        // callers must pass one, as syncSetRemoteDescription does.
        RTCRemoteSdpObserver setRemoteSdpObserver = new RTCRemoteSdpObserver(sdpRemote, new RTCRemoteSdpObserver.SdpSetRemoteListener() {
            @Override
            public void onRemoteSdpSetSuccess() {
                everOfferIsCreated = true;
                RTCSDPTools.resetRemoteUserIdTrackIdMap(sdpRemote.description);
                callback.onSuccess();
            }

            @Override
            public void onRemoteSetError(String errorMsg) {
                callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
            }
        });
        // A connection that became unusable, or was null all along, ends here with
        // RongRTCCodeRTCConnectionIsNull after the SDP rewriting has already run.
        if (isAvailable()) {
            // set remote sdp
            blinkConnection.setRemoteDescription(setRemoteSdpObserver, sdpRemote);
        } else {
            ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP, "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Null or Released");
            callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
        }
    }

    /**
     * Disposes every cached sender, then clears and nulls the map; called only from release while
     * mConnectionLock is held.
     */
    private void releaseCachedRtpSenders() {
        for (String key : cachedRtpSenders.keySet()) {
            RtpSender tempSender = cachedRtpSenders.get(key);
            tempSender.dispose();
        }
        cachedRtpSenders.clear();
        cachedRtpSenders = null;
    }

    /**
     * Attaches an audio encryptor to the sender carrying trackId, built from that track's kind and
     * id plus streamId, and registers the factory as the sender's dispose observer; nothing
     * happens if audio encryption is off, no factory instance exists, or no sender matches.
     */
    private void setRtpSenderAudioEncryptor(String trackId, String streamId) {
        if (mRTCConfig.isAudioEncryptionEnable()) {
            CustomFrameEncryptorFactory frameEncryptorFactory = CustomFrameEncryptorFactory.getInstance();
            if (CustomFrameEncryptorFactory.getInstance() != null) {
                RtpSender sender = getSendersByTrackId(trackId);
                if (sender != null) {
                    FinLog.i(TAG, "custom_crypto audio setCustomFrameEncryptor");
                    sender.setCustomFrameEncryptor(frameEncryptorFactory.createCustomAudioFrameEncryptor(
                            sender.track().kind(),
                            sender.track().id(),
                            streamId
                    ));
                    sender.setDisposeObserver(frameEncryptorFactory);
                }
            }
        }
    }

    /**
     * Video counterpart of setRtpSenderAudioEncryptor, differing only in the config switch and the
     * factory method used.
     */
    private void setRtpSenderVideoEncryptor(String trackId, String streamId) {
        if (mRTCConfig.isVideoEncryptionEnable()) {
            CustomFrameEncryptorFactory frameEncryptorFactory = CustomFrameEncryptorFactory.getInstance();
            if (CustomFrameEncryptorFactory.getInstance() != null) {
                RtpSender sender = getSendersByTrackId(trackId);
                if (sender != null) {
                    FinLog.i(TAG, "custom_crypto video setCustomFrameEncryptor");
                    sender.setCustomFrameEncryptor(frameEncryptorFactory.createCustomVideoFrameEncryptor(
                            sender.track().kind(),
                            sender.track().id(),
                            streamId
                    ));
                    sender.setDisposeObserver(frameEncryptorFactory);
                }
            }
        }
    }

    /**
     * 给当前Connection添加本地视频流
     *
     * @param stream 多媒体信息流
     */
    public boolean addStream(MediaStream stream) {
        // Returns true without re-adding a stream the connection already holds, false when the
        // connection is unusable, otherwise the connection's own result; the lock keeps this from
        // interleaving with release.
        synchronized (mConnectionLock) {
            if (isAvailable()) {
                if (!mConnection.containStream(stream)) {
                    return mConnection.addStream(stream);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 给本地音频、视频流设置加密
     * @param mediaStreamTrack 本地音频或视频轨道
     * @param streamId 轨道所属流的 id
     */
    public void bindStreamEncryption(MediaStreamTrack mediaStreamTrack, String streamId) {

        // Chooses by track kind: "audio" goes to the audio path and "video" to the video path,
        // each only when its encryption switch is on; other kinds do nothing. A track with no
        // sender yet on the connection gets no encryptor.
        if (
                mRTCConfig.isAudioEncryptionEnable() &&
                ("audio".equals(mediaStreamTrack.kind()))

        ) {
            setRtpSenderAudioEncryptor(mediaStreamTrack.id(), streamId);
        } else if (
                mRTCConfig.isVideoEncryptionEnable() &&
                "video".equals(mediaStreamTrack.kind())
        ) {
            setRtpSenderVideoEncryptor(mediaStreamTrack.id(), streamId);
        }

    }

    public boolean everOfferIsCreated() {
        return everOfferIsCreated;
    }

    /**
     * Returns null when the connection is unusable, otherwise the connection's lookup by stream
     * id.
     */
    public MediaStream getMediaStream(String streamId) {
        synchronized (mConnectionLock) {
            if (isAvailable()) {
                return mConnection.getStream(streamId);
            }
            return null;
        }
    }

    /**
     * Reports 0 when the connection is unusable, so callers cannot tell that case from an empty
     * connection.
     */
    public int getPublishedStreamSize() {
        synchronized (mConnectionLock) {
            if (isAvailable()) {
                return mConnection.getStreamSize();
            }
            return 0;
        }
    }

    /**
     * Returns false without invoking the observer when the connection is unusable; otherwise the
     * result of the stats request with no track passed.
     */
    public boolean getStatus(StatsObserver observer) {
        synchronized (mConnectionLock) {
            if (isAvailable()) {
                return mConnection.getStats(observer, null);
            }
            return false;
        }
    }

    /**
     * events is cleared first, outside the lock, so PCObserver callbacks raised during disposal
     * find null and forward nothing. Under the lock the connection, cached senders and both crypto
     * factory instances are released and everOfferIsCreated is reset; if the connection is already
     * unusable none of that runs, so a second call only clears events.
     */
    public void release() {
        FinLog.d(TAG, "release start");
        events = null;
        synchronized (mConnectionLock) {
            if (isAvailable()) {
                FinLog.d(TAG, "real release PeerConnection");
                if (mConnection != null) {
                    mConnection.dispose();
                }
                releaseCachedRtpSenders();
                CustomFrameDecryptorFactory.getInstance().release();
                CustomFrameEncryptorFactory.getInstance().release();
                everOfferIsCreated = false;
            } else {
                FinLog.d(TAG, "PeerConnection Not Available");
                return;
            }
        }
        FinLog.d(TAG, "release end");
    }

    /**
     * Silently does nothing when the connection is unusable.
     */
    public void removeStream(MediaStream stream) {
        synchronized (mConnectionLock) {
            if (isAvailable()) {
                mConnection.removeStream(stream);
            }
        }
    }

    /**
     * Blocks the calling thread until createAndSetOffer's callback stores the local SDP or an
     * error code, then returns what waitForGetResult yields.
     */
    public AsyncResult<SessionDescription> syncCreateAndSetOffer(String roomId, boolean restartIce, int maxBitrate) {
        final AsyncResult.TemporaryResult res = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        if (restartIce) {
            ReportUtil.libTask(ReportUtil.TAG.RESETICE, "roomId", roomId);
        }
        // With restartIce, failure is reported with the room id, error code and reason, and
        // success with code 0, both under the RESETICE tag; without it only the result is stored.
        IRCRTCResultDataCallback<SessionDescription> callback = new IRCRTCResultDataCallback<SessionDescription>() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if (restartIce) {
                    ReportUtil.libError(ReportUtil.TAG.RESETICE, true, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getReason());
                }
                res.setAndNotify(errorCode);
            }

            @Override
            public void onSuccess(SessionDescription sessionDescription) {
                if (restartIce) {
                    ReportUtil.libRes(ReportUtil.TAG.RESETICE, "code|roomId", 0, roomId);
                }
                res.setAndNotify(sessionDescription);
            }
        };
        createAndSetOffer(roomId, restartIce, maxBitrate, callback);
        return res.waitForGetResult();
    }

    /**
     * Creates an answer without ICE restart; AnswerSdpObserver then sets it as local description
     * and calls the callback, which stores null on success. When the connection is unusable the
     * error is stored and reported at once with no waiting, and in both paths the stored result is
     * returned.
     */
    public AsyncResult syncCreateAnswer(String roomId) {
        final AsyncResult.TemporaryResult res = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        ReportUtil.libTask(ReportUtil.TAG.CREATEANSWER, "roomId", roomId);
        final PeerConnection blinkConnection = mConnection;
        if (isAvailable()) {
            IRCRTCResultCallback callback = new IRCRTCResultCallback() {
                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    res.setAndNotify(errorCode);
                }

                @Override
                public void onSuccess() {
                    res.setAndNotify(null);
                }
            };
            AnswerSdpObserver answerSdpObserver = new AnswerSdpObserver(roomId, callback);
            blinkConnection.createAnswer(answerSdpObserver, getSdpMediaConstraints(false));
            // Blocks the calling thread until an answer callback stores a result; a callback that
            // has already fired makes this return at once.
            res.waitForGetResult();
        } else {
            res.setAndNotify(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
            ReportUtil.libError(ReportUtil.TAG.CREATEANSWER, "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Released");
        }
        return res.getResult();
    }

    /**
     * Same blocking pattern around onSetRemoteDescription: the callback stores null on success or
     * the error code on failure, and the caller waits for it.
     */
    public AsyncResult syncSetRemoteDescription(SessionDescription origRemoteSdp, int maxBitrate, int minBitrate, int tinyMinBitrate, int tinyMaxBitrate) {
        final AsyncResult.TemporaryResult res = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        IRCRTCResultCallback callback = new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "syncSetRemoteDescription onFailed");
                res.setAndNotify(errorCode);
            }

            @Override
            public void onSuccess() {
                FinLog.d(TAG, "syncSetRemoteDescription onSuccess");
                res.setAndNotify(null);
            }
        };
        onSetRemoteDescription(origRemoteSdp, maxBitrate, minBitrate, tinyMinBitrate, tinyMaxBitrate, callback);
        return res.waitForGetResult();
    }

    /**
     * Each forwarding method copies events into a local first, since release can null the field
     * from another thread between the check and the call.
     */
    public class PCObserver implements PeerConnection.Observer {

        @Override
        public void onAddStream(MediaStream stream) {

        }

        /**
         * The listener is told first; a decryptor is then attached only when the track's kind
         * matches, its encryption switch is on and at least one stream accompanies the track.
         * Example: an audio track arriving with two streams gets a decryptor keyed by its kind,
         * its id and mediaStreams[0]'s id.
         */
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            RTCConnectionEvents events = RTCConnectionHolder.this.events;

            if (null != events) {
                events.onAddTrack(receiver, mediaStreams);
            }

            MediaStreamTrack receiveTrack = receiver.track();

            if ("audio".equals(receiveTrack.kind()) && mediaStreams != null && mediaStreams.length != 0) {
                FinLog.i(TAG, "custom_crypto rtpReceiver audio recv track id:" + receiver.track().id() + " stream:" + mediaStreams[0].getId());

                if (mRTCConfig.isAudioEncryptionEnable()) {
                    CustomFrameDecryptorFactory frameDecryptorFactory = CustomFrameDecryptorFactory.getInstance();

                    receiver.setCustomFrameDecryptor(frameDecryptorFactory.createCustomAudioFrameDecryptor(
                            receiver.track().kind(),
                            receiver.track().id(),
                            mediaStreams[0].getId()
                    ));
                    receiver.setDisposeObserver(frameDecryptorFactory);
                    FinLog.i(TAG, "custom_crypto rtpReceiver setCustomFrameDecryptor audio");
                }
            }
            if ("video".equals(receiveTrack.kind()) && mediaStreams != null && mediaStreams.length != 0) {
                FinLog.i(TAG, "custom_crypto rtpReceiver video recv track id:" + receiver.track().id() + " stream:" + mediaStreams[0].getId());
                if (mRTCConfig.isVideoEncryptionEnable()) {
                    CustomFrameDecryptorFactory frameDecryptorFactory = CustomFrameDecryptorFactory.getInstance();
                    receiver.setCustomFrameDecryptor(frameDecryptorFactory.createCustomVideoFrameDecryptor(
                            receiver.track().kind(),
                            receiver.track().id(),
                            mediaStreams[0].getId()
                    ));
                    receiver.setDisposeObserver(frameDecryptorFactory);
                    FinLog.i(TAG, "custom_crypto setCustomFrameDecryptor video");
                }
            }

        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        }

        /**
         * Any data channel opened by the remote side is reported as an error to the listener; the
         * channel itself is left untouched.
         */
        @Override
        public void onDataChannel(final DataChannel dc) {
            final RTCConnectionEvents events = RTCConnectionHolder.this.events;

            if (null != events) {
                events.onRTCConnectionError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            final RTCConnectionEvents events = RTCConnectionHolder.this.events;

            if (null != events) {
                events.onIceCandidate(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            final RTCConnectionEvents events = RTCConnectionHolder.this.events;

            if (null != events) {
                events.onIceCandidatesRemoved(candidates);
            }
        }

        /**
         * Every state is reported, even after release, but only CONNECTED reaches onIceConnected
         * and FAILED or DISCONNECTED reach onIceDisconnected; states such as CHECKING or CLOSED go
         * no further.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            ReportUtil.libStatus(ReportUtil.TAG.ONICECONNECTIONCHANGE, "state", newState);
            final RTCConnectionEvents events = RTCConnectionHolder.this.events;

            if (null != events) {
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED
                        || newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                }
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            FinLog.d(TAG, "IceGatheringState: " + newState);
        }

        /**
         * Releases the decryptors of only the first audio track and the first video track of the
         * removed stream, keyed by track id; an empty track list skips its release.
         */
        @Override
        public void onRemoveStream(final MediaStream stream) {
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOVEREMOTESTREAM, "streamId", stream.getId());

            if (stream.audioTracks.size() != 0) {

                CustomFrameDecryptorFactory.getInstance().releaseAudioDecryptor(
                        stream.audioTracks.get(0).id()
                );
            }
            if (stream.videoTracks.size() != 0) {

                CustomFrameDecryptorFactory.getInstance().releaseVideoDecryptor(
                        stream.videoTracks.get(0).id()
                );
            }
        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            FinLog.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {

        }
    }

    /**
     * One instance observes createAnswer; on success it builds a second instance sharing roomId
     * and callback to observe setLocalDescription. On each path the callback gets one outcome:
     * create failure, unusable connection, set failure or set success.
     */
    public class AnswerSdpObserver implements SdpObserver {
        /**
         * The answer as first created, before the opus rewrite; set on the second instance and
         * included in its set-phase error reports.
         */
        private SessionDescription mAnswerSDP;
        private String mRoomId;
        private IRCRTCResultCallback mCallback;

        public AnswerSdpObserver(String roomId, IRCRTCResultCallback callback) {
            mRoomId = roomId;
            mCallback = callback;
        }

        @Override
        public void onCreateFailure(String error) {
            ReportUtil.libError(ReportUtil.TAG.CREATEANSWER, "code|desc", RTCErrorCode.CREATE_ANSWER_FAILURE.getValue(), error);
            mCallback.onFailed(RTCErrorCode.CREATE_ANSWER_FAILURE);
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            ReportUtil.libRes(ReportUtil.TAG.CREATEANSWER, "code", 0);
            ReportUtil.libTask(ReportUtil.TAG.SETLOCALSDP, "roomId", mRoomId);
            AnswerSdpObserver localSetObserver = new AnswerSdpObserver(mRoomId, mCallback);
            localSetObserver.mAnswerSDP = sessionDescription;
            if (isAvailable()) {
                String str = sessionDescription.description;

                if (mRTCConfig.getAudioBitrate() > 0 || mRTCConfig.isStereo()) {
                    str = RTCSDPTools.setStartBitrate("opus", false, str, mRTCConfig.getAudioBitrate(), mRTCConfig.isStereo());
                }

                sessionDescription = new SessionDescription(sessionDescription.type, str);
                FinLog.i(TAG, "setLocalDescription: " + sessionDescription.type + "\r\n" + str);
                RTCSDPTools.resetLocalUserIdTrackIdMap(sessionDescription.description);
                mConnection.setLocalDescription(localSetObserver, sessionDescription);
            } else {
                ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "code|desc|sdp", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getReason(), mAnswerSDP);
                mCallback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
            }

        }

        /**
         * A failure to apply the local answer is reported with the error text and SDP and passed
         * on as RongRTCCodeSessionNegotiateOfferError.
         */
        @Override
        public void onSetFailure(String error) {
            ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "code|desc|sdp", RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(), error, mAnswerSDP);
            mCallback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
        }

        /**
         * Reached on the second instance only; reports code 0 and completes the caller's wait
         * through the shared callback.
         */
        @Override
        public void onSetSuccess() {
            ReportUtil.libRes(ReportUtil.TAG.SETLOCALSDP, "code", 0);
            mCallback.onSuccess();
        }
    }

}
