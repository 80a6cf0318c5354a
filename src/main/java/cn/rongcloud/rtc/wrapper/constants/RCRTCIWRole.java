/*
 * Join roles; toRoomConfig derives both room type and live role from them.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWRole {
    MEETING_MEMBER,
    LIVE_BROADCASTER,
    LIVE_AUDIENCE
}
