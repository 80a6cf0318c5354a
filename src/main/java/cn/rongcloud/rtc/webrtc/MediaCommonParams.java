/*
 * Carries the fields that every publish/subscribe request needs: room id, client session id, room
 * type, auto-mix JSON, role and callback. All of them are fixed at construction.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCRoomType;

/**
 * T only documents the caller's intent: the engine states bind it to the callback type and the
 * pub/sub manager to the result type, so the callback itself is kept as an Object.
 */
public class MediaCommonParams<T> {

    public final String roomId;
    public final String clientSessionId;
    public final RCRTCRoomType roomType;
    public final String autoMixJSONInfo;
    public final String role;
    /**
     * Any object may be stored here. RTCWebRTCCore reports a missing connection only to callbacks
     * that implement IRCRTCFailedCallback; any other type is only logged.
     */
    public final Object callback;

    public MediaCommonParams(String roomId, String clientSessionId, RCRTCRoomType roomType,
                             String autoMixJSONInfo, String role, Object callback) {
        this.roomId = roomId;
        this.clientSessionId = clientSessionId;
        this.roomType = roomType;
        this.autoMixJSONInfo = autoMixJSONInfo;
        this.role = role;
        this.callback = callback;
    }
}
