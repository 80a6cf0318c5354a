/*
 * Serves as the observer for two steps in turn: createOffer and then setLocalDescription.
 * onCreateSuccess rewrites the offer and passes this same object to setLocalDescription, so
 * onSetSuccess and onSetFailure report the outcome of that second step. Both a create failure and
 * a set failure reach the listener through onLocalSetError, while the reports keep them apart by
 * tag.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * Observes createOffer, rewrites the offer's opus start bitrate and stereo, sets it as the local
 * description, then reports the SDP that was set.
 */
class RTCLocalSdpObserver implements SdpObserver {

    private static final String TAG = "RTCLocalSdpObserver";

    interface RTCSdpLocalSetListener {
        void onLocalSdpSetSuccess(SessionDescription localSDP);

        void onLocalSetError(String errorMsg);
    }

    private final String roomId;
    private final RCRTCConfigImpl config;
    private final PeerConnection connection;
    private final int maxBitrate;
    private final RTCSdpLocalSetListener listener;
    /**
     * Written in onCreateSuccess before setLocalDescription is called, so it is ready when
     * onSetSuccess passes it to the listener.
     */
    private SessionDescription localSdp;

    RTCLocalSdpObserver(String roomId, RCRTCConfigImpl config, PeerConnection connection, int maxBitrate,
                        RTCSdpLocalSetListener listener) {
        this.roomId = roomId;
        this.config = config;
        this.connection = connection;
        this.maxBitrate = maxBitrate;
        this.listener = listener;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        ReportUtil.libRes(ReportUtil.TAG.CREATEOFFER, "code", 0);
        ReportUtil.libTask(ReportUtil.TAG.SETLOCALSDP, "roomId", roomId);
        String sdp = sessionDescription.description;
        // The SDP is rewritten only when an audio bitrate above 0 or stereo is configured.
        // Otherwise the offer is set unchanged.
        if (config != null && (config.getAudioBitrate() > 0 || config.isStereo())) {
            sdp = RTCSDPTools.setStartBitrate("opus", false, sdp, config.getAudioBitrate(), config.isStereo());
        }
        localSdp = new SessionDescription(sessionDescription.type, sdp);
        FinLog.i(TAG, "setLocalDescription: " + localSdp.type + " , maxBitrate: " + maxBitrate + "\r\n" + sdp);
        // A connection that is missing or already closed is reported through onSetFailure. The
        // listener then gets onLocalSetError with this message, and no description is set.
        if (connection == null || connection.isClose()) {
            onSetFailure("PeerConnection Is Released");
            return;
        }
        connection.setLocalDescription(this, localSdp);
    }

    @Override
    public void onSetSuccess() {
        ReportUtil.libRes(ReportUtil.TAG.SETLOCALSDP, "code", 0);
        if (listener != null) {
            listener.onLocalSdpSetSuccess(localSdp);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        // A create failure is reported under the create-offer tag, with the same error code that
        // set failures use.
        ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "code|desc",
                RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(), error);
        if (listener != null) {
            listener.onLocalSetError(error);
        }
    }

    @Override
    public void onSetFailure(String error) {
        ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "code|desc",
                RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(), error);
        if (listener != null) {
            listener.onLocalSetError(error);
        }
    }
}
