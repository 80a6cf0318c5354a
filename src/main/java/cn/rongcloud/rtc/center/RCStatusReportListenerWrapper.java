/*
 * Moves connection status reports onto the given handler's thread before they reach the app's
 * listener. With a null app listener nothing is posted; otherwise the handler must not be null.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusReport;

/**
 * Status report listener handed to the engine core in place of the app's listener, so reports
 * reach the app on the callback handler's thread.
 */
public class RCStatusReportListenerWrapper extends IRCRTCStatusReportListener {
    private final Handler mCallBackHandler;
    private final IRCRTCStatusReportListener statusReportListener;

    public RCStatusReportListenerWrapper(Handler callBackHandler, IRCRTCStatusReportListener statusReportListener) {
        this.mCallBackHandler = callBackHandler;
        this.statusReportListener = statusReportListener;
    }

    @Override
    public void onConnectionStats(final StatusReport statusReport) {
        if (statusReportListener == null) {
            return;
        }
        mCallBackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The same report object is handed over on the handler thread, unchanged.
                statusReportListener.onConnectionStats(statusReport);
            }
        });
    }
}
