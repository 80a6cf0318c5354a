/*
 * Combines the success, failure and kick outcomes for RCRTCLocalUser.switchToAudience.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCSwitchRoleCallback extends IRCRTCResultCallback, IRCRTCKickedCallback {
}
