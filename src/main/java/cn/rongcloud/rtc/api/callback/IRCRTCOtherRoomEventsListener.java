/*
 * Events from a joined other room. Each method mirrors one in IRCRTCRoomEventsListener but also
 * passes the RCRTCOtherRoom it came from, so one listener can serve several rooms. Every body is
 * empty, so subclasses override only what they need, unlike the main-room listener, whose user and
 * resource events are abstract.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.model.Message;

import java.util.List;

public abstract class IRCRTCOtherRoomEventsListener {

    public void onRemoteUserPublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
            List<RCRTCInputStream> streams) {
    }

    public void onRemoteUserUnpublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
            List<RCRTCInputStream> streams) {
    }

    public void onRemoteUserMuteAudio(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
            RCRTCInputStream stream, boolean mute) {
    }

    public void onRemoteUserMuteVideo(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
            RCRTCInputStream stream, boolean mute) {
    }

    public void onUserJoined(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
    }

    public void onUserLeft(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
    }

    public void onUserOffline(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
    }

    public void onVideoTrackAdd(RCRTCOtherRoom room, String userId, String tag) {
    }

    public void onReceiveMessage(RCRTCOtherRoom room, Message message) {
    }
}
