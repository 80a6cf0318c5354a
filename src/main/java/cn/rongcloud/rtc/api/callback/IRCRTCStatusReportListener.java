/*
 * The default body is empty. RTCStatusReportManager calls this while holding its own lock.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.report.StatusReport;

/**
 * Receives the connection's status report once per report period while a peer connection exists.
 */
public abstract class IRCRTCStatusReportListener {

    public void onConnectionStats(StatusReport statusReport) {
    }
}
