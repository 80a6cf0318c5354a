package cn.rongcloud.rtc.api.callback;

public abstract class IRCRTCStatusReportListener {
}
