/*
 * Events from the main room. The seven resource, mute and membership events are abstract and must
 * be implemented. The rest have empty bodies and are optional: messages, role switches, track and
 * first-frame notices, live and CDN streams, and the cross-room invitation exchange.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import io.rong.imlib.model.Message;
import java.util.List;

public abstract class IRCRTCRoomEventsListener {

    public abstract void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams);

    public abstract void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams);

    public abstract void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute);

    public abstract void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute);

    public abstract void onUserJoined(RCRTCRemoteUser remoteUser);

    public abstract void onUserLeft(RCRTCRemoteUser remoteUser);

    public abstract void onUserOffline(RCRTCRemoteUser remoteUser);

    public void onReceiveMessage(Message message) {
    }

    public void onSwitchRole(String userId, RCRTCLiveRole role) {
    }

    public void onVideoTrackAdd(String userId, String tag) {
    }

    public void onFirstRemoteVideoFrame(String userId, String tag) {
    }

    public void onReportFirstFrame(RCRTCInputStream stream, RCRTCMediaType mediaType) {
    }

    public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
    }

    public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
    }

    public void onPublishCDNStream(RCRTCCDNInputStream stream) {
    }

    public void onUnpublishCDNStream(RCRTCCDNInputStream stream) {
    }

    /**
     * The invitation callbacks have the same parameters as RCRTCLocalUser's requestJoinOtherRoom,
     * cancelRequestJoinOtherRoom and responseJoinOtherRoom.
     */
    public void onRequestJoinOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
    }

    public void onCancelRequestOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
    }

    public void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId, String inviteeRoomId,
            String inviteeUserId, boolean agree, String extra) {
    }

    /**
     * Receives a room id and a user id rather than an RCRTCOtherRoom object.
     */
    public void onFinishOtherRoom(String roomId, String userId) {
    }
}
