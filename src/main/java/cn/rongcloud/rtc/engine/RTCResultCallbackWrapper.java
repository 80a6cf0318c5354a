/*
 * Decorator around IRCRTCResultCallback that reports each outcome through ReportUtil when a report
 * tag is set, then forwards the outcome unchanged to the wrapped callback. Reporting comes first,
 * so the report is made even when no caller callback is given.
 */
package cn.rongcloud.rtc.engine;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * Reports the result of an API call under its tag and room, then passes it on to the caller's
 * callback, which may be null. Built with report = false it only passes the result on.
 */
public class RTCResultCallbackWrapper implements IRCRTCResultCallback {
    private final IRCRTCResultCallback callback;
    private final ReportUtil.TAG tag;
    private final String roomId;
    private final boolean report;

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag, String roomId) {
        this.callback = callback;
        this.tag = tag;
        this.roomId = roomId;
        // Reporting is on exactly when a tag is given. A null tag makes the wrapper a plain
        // pass-through.
        this.report = tag != null;
    }

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag) {
        this(callback, tag, null);
    }

    /**
     * Always builds a pass-through wrapper with no tag or room, whatever report holds.
     */
    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, boolean report) {
        this.callback = callback;
        this.tag = null;
        this.roomId = null;
        this.report = false;
    }

    @Override
    public void onSuccess() {
        if (report) {
            // With a room id, the success report carries the keys roomId and code, with code 0.
            // Without a room id, only code is reported.
            if (roomId != null) {
                ReportUtil.appRes(tag, "roomId|code", roomId, 0);
            } else {
                ReportUtil.appRes(tag, "code", 0);
            }
        }
        // A null caller callback is allowed; the outcome is then only reported.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        if (report) {
            // Failure reports follow the same split: the roomId key is added only when a room id
            // was given.
            if (roomId != null) {
                ReportUtil.appError(tag, errorCode, "roomId", roomId);
            } else {
                ReportUtil.appError(tag, errorCode);
            }
        }
        if (callback != null) {
            callback.onFailed(errorCode);
        }
    }
}
