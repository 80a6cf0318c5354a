/*
 * Routes each request to the current publish/subscribe manager. initPeerConnection builds a new
 * connection holder and manager and points the report manager at that connection. Each request
 * reads the manager once through manager(), which reports to the callback when there is none. Init
 * and close run under the object's lock so they cannot interleave, while requests read the
 * volatile field without taking the lock.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.List;

/**
 * The IWebRTCCore of the engine: one RTCConnectionHolder at a time, with the RTCPubSubManager
 * that runs the publish / subscribe work on it. Without a peer connection every request fails
 * with RongRTCCodeRTCConnectionIsNull.
 */
public class RTCWebRTCCore implements IWebRTCCore {

    private static final String TAG = "RTCWebRTCCore";

    private final PeerConnectionFactoryHolder factoryHolder;
    private final RCRTCConfigImpl config;
    /**
     * One report manager lasts for the core's lifetime. It is pointed at each new connection and
     * cleared on close, and its listener stays set until release.
     */
    private final RTCStatusReportManager reportManager = new RTCStatusReportManager();
    /**
     * Volatile because requests read it without taking the lock. It is null before init and after
     * close.
     */
    private volatile RTCPubSubManager pubSubManager;

    public RTCWebRTCCore(PeerConnectionFactoryHolder factoryHolder, RCRTCConfigImpl config) {
        this.factoryHolder = factoryHolder;
        this.config = config;
    }

    @Override
    public synchronized void initPeerConnection(String userId, int publishStreamMaxCount, RTCConnectionEvents events) {
        FinLog.d(TAG, "initPeerConnection userId: " + userId + " , maxCount: " + publishStreamMaxCount);
        // Closes any previous connection first, so the old manager is released before it is
        // replaced. The call re-enters the same monitor, which is allowed.
        closePeerConnection();
        RTCConnectionHolder connection = new RTCConnectionHolder(factoryHolder, config, events);
        pubSubManager = new RTCPubSubManager(connection, userId, factoryHolder, publishStreamMaxCount, reportManager);
        // The report manager is pointed at the new connection after the new manager has been
        // published.
        reportManager.setConnection(connection);
    }

    @Override
    public void freedPeerConnection() {
        // Runs without the lock and acts on whichever manager it reads. Unlike
        // closePeerConnection, it leaves the field set.
        RTCPubSubManager manager = pubSubManager;
        if (manager != null) {
            manager.freedPeerConnection();
        }
    }

    @Override
    public synchronized void closePeerConnection() {
        RTCPubSubManager manager = pubSubManager;
        // The field is cleared before release, so concurrent requests fail with
        // RongRTCCodeRTCConnectionIsNull instead of reaching the old manager through the field.
        pubSubManager = null;
        reportManager.setConnection(null);
        if (manager != null) {
            manager.release();
        }
    }

    @Override
    public void release() {
        // Closes first and then detaches the listener. A later initPeerConnection can still build
        // a new connection, and setRTCStatusReportListener can attach a listener again.
        closePeerConnection();
        reportManager.setListener(null);
    }

    @Override
    public void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        reportManager.setListener(listener);
    }

    @Override
    public void updateAudioConstraints(MediaConstraints constraints) {
        factoryHolder.setAudioConstraints(constraints);
    }

    @Override
    public void publishStream(List<? extends IStreamResource> allPubStreams,
                              List<? extends IStreamResource> curPubStreams,
                              List<? extends IStreamResource> allSubStreams,
                              MediaCommonParams params) {
        // params must not be null, since params.callback is read before anything else. This holds
        // for every negotiation method below.
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.publishStreams(allPubStreams, curPubStreams, allSubStreams, params);
        }
    }

    @Override
    public void unpublishedStreams(List<? extends IStreamResource> allPubStreams,
                                   List<? extends IStreamResource> allSubStreams,
                                   List<? extends IStreamResource> curUnpubStreams,
                                   MediaCommonParams params) {
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.unpublishedStreams(allPubStreams, allSubStreams, curUnpubStreams, params);
        }
    }

    @Override
    public void subscribeStreams(List<? extends IStreamResource> allPubStreams,
                                 List<? extends IStreamResource> allSubStreams,
                                 MediaCommonParams params) {
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.subscribeStreams(allPubStreams, allSubStreams, params);
        }
    }

    @Override
    public void unsubscribeStreams(List<? extends IStreamResource> allPubStreams,
                                   List<? extends IStreamResource> allSubStreams,
                                   List<? extends IStreamResource> curUnsubStreams,
                                   boolean needExchange,
                                   MediaCommonParams params) {
        // needExchange is passed through unchanged.
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.unsubscribeStreams(allPubStreams, allSubStreams, curUnsubStreams, needExchange, params);
        }
    }

    @Override
    public void exchangeRemoteSDP(boolean forceSendOffer,
                                  List<? extends IStreamResource> allPubStreams,
                                  List<? extends IStreamResource> allSubStreams,
                                  MediaCommonParams params) {
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.exchangeRemoteSDP(forceSendOffer, allPubStreams, allSubStreams, params);
        }
    }

    @Override
    public void exchangeVideoSize(List<? extends IStreamResource> allPubStreams,
                                  List<IStreamResource> allSubStreams,
                                  MediaCommonParams params) {
        // The manager's exchangeVideoSize keeps the non-wildcard List<IStreamResource> type for
        // the subscribed list.
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.exchangeVideoSize(allPubStreams, allSubStreams, params);
        }
    }

    @Override
    public void reconnectConnection(boolean isRejoin,
                                    List<? extends IStreamResource> allPubStreams,
                                    List<? extends IStreamResource> allSubStreams,
                                    MediaCommonParams params) {
        // The manager method called here is reConnected; isRejoin is passed through unchanged.
        RTCPubSubManager manager = manager(params.callback);
        if (manager != null) {
            manager.reConnected(isRejoin, allPubStreams, allSubStreams, params);
        }
    }

    @Override
    public void subscribeLiveStream(List<? extends IStreamResource> allSubStreams, String serverSessionId,
                                    String clientSessionId, RCRTCAVStreamType avStreamType,
                                    IRCRTCResultCallback callback) {
        // The live-stream calls pass their callback directly, so a missing connection is checked
        // against that callback.
        RTCPubSubManager manager = manager(callback);
        if (manager != null) {
            manager.subscribeLiveStream(allSubStreams, serverSessionId, clientSessionId, avStreamType, callback);
        }
    }

    @Override
    public void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType avStreamType, String roomId,
                                 List<? extends IStreamResource> allSubStreams, String serverSessionId,
                                 String clientSessionId, IRCRTCResultDataCallback callback) {
        RTCPubSubManager manager = manager(callback);
        if (manager != null) {
            manager.subscribeLiveUrl(liveUrl, avStreamType, roomId, allSubStreams, serverSessionId,
                    clientSessionId, callback);
        }
    }

    /**
     * Returns the current manager, or null. When it is null, a failure is reported only if the
     * callback implements IRCRTCFailedCallback; a null callback or any other type only gets the
     * log line.
     */
    private RTCPubSubManager manager(Object callback) {
        RTCPubSubManager manager = pubSubManager;
        if (manager == null) {
            FinLog.e(TAG, "no peer connection");
            if (callback instanceof IRCRTCFailedCallback) {
                ((IRCRTCFailedCallback) callback).onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
            }
        }
        return manager;
    }
}
