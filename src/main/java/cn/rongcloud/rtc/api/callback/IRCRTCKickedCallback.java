/*
 * Added to the role-switch callbacks to report removal from the room.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCKickedCallback {
    void onKicked();
}
