/*
 * Declares what a media core offers: the connection lifecycle, status and audio settings, and
 * publish and subscribe negotiation. Every negotiation call takes both the full published list and
 * the full subscribed list, and several also take the resources being changed. initPeerConnection
 * must run before any negotiation; the implementation shown fails requests made without a
 * connection.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.core.MediaConstraints;

import java.util.List;

/**
 * The media core the engine states drive: one peer connection and the publish / subscribe work on
 * it. Results go to the callback carried by MediaCommonParams (or passed directly).
 */
public interface IWebRTCCore {

    /**
     * publishStreamMaxCount is handed to the publish/subscribe manager created for the new
     * connection. events receives that connection's track and ICE callbacks.
     */
    void initPeerConnection(String userId, int publishStreamMaxCount, RTCConnectionEvents events);

    /**
     * In RTCWebRTCCore this is forwarded to the current manager, which stays in place.
     * closePeerConnection, by contrast, drops the manager and releases it.
     */
    void freedPeerConnection();

    void closePeerConnection();

    /**
     * Closes the connection and also detaches the status report listener.
     */
    void release();

    void setRTCStatusReportListener(IRCRTCStatusReportListener listener);

    void updateAudioConstraints(MediaConstraints constraints);

    /**
     * curPubStreams is a separate list from allPubStreams, so the implementation gets both the
     * resources changing now and the whole published set.
     */
    void publishStream(List<? extends IStreamResource> allPubStreams,
                       List<? extends IStreamResource> curPubStreams,
                       List<? extends IStreamResource> allSubStreams,
                       MediaCommonParams params);

    void unpublishedStreams(List<? extends IStreamResource> allPubStreams,
                            List<? extends IStreamResource> allSubStreams,
                            List<? extends IStreamResource> curUnpubStreams,
                            MediaCommonParams params);

    void subscribeStreams(List<? extends IStreamResource> allPubStreams,
                          List<? extends IStreamResource> allSubStreams,
                          MediaCommonParams params);

    /**
     * needExchange is passed through to the manager untouched.
     */
    void unsubscribeStreams(List<? extends IStreamResource> allPubStreams,
                            List<? extends IStreamResource> allSubStreams,
                            List<? extends IStreamResource> curUnsubStreams,
                            boolean needExchange,
                            MediaCommonParams params);

    void exchangeRemoteSDP(boolean forceSendOffer,
                           List<? extends IStreamResource> allPubStreams,
                           List<? extends IStreamResource> allSubStreams,
                           MediaCommonParams params);

    /**
     * allSubStreams is typed List<IStreamResource>, with no wildcard, so a list of a subtype such
     * as List<IRemoteVideoStreamResource> cannot be passed here.
     */
    void exchangeVideoSize(List<? extends IStreamResource> allPubStreams,
                           List<IStreamResource> allSubStreams,
                           MediaCommonParams params);

    /**
     * isRejoin is passed to the manager to mark whether the reconnect comes from a rejoin.
     */
    void reconnectConnection(boolean isRejoin,
                             List<? extends IStreamResource> allPubStreams,
                             List<? extends IStreamResource> allSubStreams,
                             MediaCommonParams params);

    /**
     * The two live-stream calls take their callback directly instead of through MediaCommonParams.
     * A missing connection is still reported to it when it is a failure callback.
     */
    void subscribeLiveStream(List<? extends IStreamResource> allSubStreams, String serverSessionId,
                             String clientSessionId, RCRTCAVStreamType avStreamType,
                             IRCRTCResultCallback callback);

    void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType avStreamType, String roomId,
                          List<? extends IStreamResource> allSubStreams, String serverSessionId,
                          String clientSessionId, IRCRTCResultDataCallback callback);
}
