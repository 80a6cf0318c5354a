/*
 * Generic counterpart of RTCResultCallbackWrapper for calls that return data. It reports through
 * ReportUtil when a tag was given, then forwards the data or the error code to the wrapped
 * callback.
 */
package cn.rongcloud.rtc.engine;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * Reports the result of an API call under its tag and room, then passes it on to the caller's
 * data callback, which may be null. Built with report = false it only passes the result on.
 */
public class RTCResultDataCallbackWrapper<T> extends IRCRTCResultDataCallback<T> {
    private final IRCRTCResultDataCallback<T> callback;
    private final ReportUtil.TAG tag;
    private final String roomId;
    private final boolean report;

    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback<T> callback, ReportUtil.TAG tag, String roomId) {
        this.callback = callback;
        this.tag = tag;
        this.roomId = roomId;
        // A null tag turns reporting off.
        this.report = tag != null;
    }

    /**
     * Always builds a pass-through wrapper, whatever report holds.
     */
    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback<T> callback, boolean report) {
        this.callback = callback;
        this.tag = null;
        this.roomId = null;
        this.report = false;
    }

    @Override
    public void onSuccess(T data) {
        if (report) {
            // Success is always reported in the roomId|code form with code 0, whatever roomId
            // holds.
            ReportUtil.appRes(tag, "roomId|code", roomId, 0);
        }
        // The data goes to the caller unchanged; a null callback is skipped.
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        if (report) {
            ReportUtil.appError(tag, errorCode, "roomId", roomId);
        }
        if (callback != null) {
            callback.onFailed(errorCode);
        }
    }
}
