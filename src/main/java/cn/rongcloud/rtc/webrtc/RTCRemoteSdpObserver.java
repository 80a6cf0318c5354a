/*
 * Serves as the observer of setRemoteDescription. A success is reported and forwarded to the
 * listener. A failure is logged together with the full remote SDP, reported with the set-remote
 * error code, and forwarded. The create callbacks have no work here.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * Reports the outcome of setRemoteDescription for one remote SDP.
 */
class RTCRemoteSdpObserver implements SdpObserver {

    private static final String TAG = "RTCRemoteSdpObserver";

    interface SdpSetRemoteListener {
        void onRemoteSdpSetSuccess();

        void onRemoteSetError(String errorMsg);
    }

    /**
     * Kept only so that a failure log can include the SDP text. When it is null, an empty string
     * is logged.
     */
    private final SessionDescription remoteSdp;
    private final SdpSetRemoteListener listener;

    RTCRemoteSdpObserver(SessionDescription remoteSdp, SdpSetRemoteListener listener) {
        this.remoteSdp = remoteSdp;
        this.listener = listener;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        ReportUtil.libRes(ReportUtil.TAG.SETREMOTESDP, "code", 0);
        if (listener != null) {
            listener.onRemoteSdpSetSuccess();
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        FinLog.e(TAG, "setRemoteDescription failed: " + error + "\r\n" + (remoteSdp == null ? "" : remoteSdp.description));
        ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP, "code|desc",
                RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError.getValue(), error);
        if (listener != null) {
            listener.onRemoteSetError(error);
        }
    }
}
