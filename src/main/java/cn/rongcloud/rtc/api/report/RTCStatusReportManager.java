package cn.rongcloud.rtc.api.report;

/**
 * Collects the connection statistics behind the status reports of a peer connection.
 */
public class RTCStatusReportManager {
}
