/*
 * The data-returning variant used by switchToBroadcaster, which adds onKicked to the result
 * callback.
 */
package cn.rongcloud.rtc.api.callback;

public abstract class IRCRTCSwitchRoleDataCallback<T> extends IRCRTCResultDataCallback<T>
        implements IRCRTCKickedCallback {
}
