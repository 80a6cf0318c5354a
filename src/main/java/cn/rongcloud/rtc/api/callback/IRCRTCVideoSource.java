/*
 * Declares no methods, so implementing it only gives a class this type.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCVideoSource {
}
