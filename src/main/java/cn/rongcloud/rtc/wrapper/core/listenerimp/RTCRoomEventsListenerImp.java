/*
 * Turns the engine's room events into calls on the wrapper listener. It simplifies users to their
 * ids and streams to a media type or tag. Publish and unpublish lists go through
 * RTCRoomWrapper.getMediaType, which groups them into a map. Each map entry yields one callback:
 * NORMAL streams are reported by media type, and other kinds as custom streams by tag. Mute events
 * for audio and video share one path that decides between the same two kinds of report. The
 * listener is fetched anew through the room wrapper for every event, so a listener replaced later
 * is still reached.
 */
package cn.rongcloud.rtc.wrapper.core.listenerimp;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.wrapper.RCRTCIWrapper;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;
import cn.rongcloud.rtc.wrapper.core.IRTCEngineForInternal;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCRoomWrapper;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCStreamWrapper;
import cn.rongcloud.rtc.wrapper.listener.IRCRTCIWListener;

import java.util.List;
import java.util.Map;

public class RTCRoomEventsListenerImp extends IRCRTCRoomEventsListener {
    private static final String TAG = "RTCRoomEventsListenerImp";

    private final RTCRoomWrapper roomWrapper;

    /**
     * The engine argument is not stored; everything is reached through roomWrapper.
     */
    public RTCRoomEventsListenerImp(IRTCEngineForInternal engine, RTCRoomWrapper roomWrapper) {
        this.roomWrapper = roomWrapper;
    }

    private IRCRTCIWListener listener() {
        return roomWrapper.getListener();
    }

    @Override
    public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
        FinLog.d(TAG, "[onRemoteUserPublishResource] userId=" + remoteUser.getUserId());
        // One callback per map entry, with the key passed as the user id, so streams that collapse
        // to one key produce a single event.
        for (Map.Entry<String, RTCStreamWrapper> entry : RTCRoomWrapper.getMediaType(streams).entrySet()) {
            RTCStreamWrapper wrapper = entry.getValue();
            // Both CUSTOM and FILE count as custom here and are reported by tag; only NORMAL is
            // reported by media type.
            if (wrapper.getType() != RCRTCIWStreamType.NORMAL) {
                listener().onRemoteCustomStreamPublished(entry.getKey(), wrapper.getTag());
            } else {
                listener().onRemotePublished(entry.getKey(), wrapper.getMedia());
            }
        }
    }

    @Override
    public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
        FinLog.d(TAG, "[onRemoteUserUnpublishResource] userId=" + remoteUser.getUserId());
        for (Map.Entry<String, RTCStreamWrapper> entry : RTCRoomWrapper.getMediaType(streams).entrySet()) {
            RTCStreamWrapper wrapper = entry.getValue();
            if (wrapper.getType() != RCRTCIWStreamType.NORMAL) {
                listener().onRemoteCustomStreamUnpublished(entry.getKey(), wrapper.getTag());
            } else {
                listener().onRemoteUnpublished(entry.getKey(), wrapper.getMedia());
            }
        }
    }

    @Override
    public void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
        // Audio and video mutes take the same path, because the media type is read back from the
        // stream itself.
        onStateChanged(remoteUser, stream, mute);
    }

    @Override
    public void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
        onStateChanged(remoteUser, stream, mute);
    }

    @Override
    public void onUserJoined(RCRTCRemoteUser remoteUser) {
        listener().onUserJoined(remoteUser.getUserId());
    }

    @Override
    public void onUserLeft(RCRTCRemoteUser remoteUser) {
        listener().onUserLeft(remoteUser.getUserId());
    }

    @Override
    public void onUserOffline(RCRTCRemoteUser remoteUser) {
        listener().onUserOffline(remoteUser.getUserId());
    }

    @Override
    public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
        // Only the values are used; map keys are dropped, so live mix events carry just a media
        // type and no user.
        for (RTCStreamWrapper wrapper : RTCRoomWrapper.getMediaType(streams).values()) {
            listener().onRemoteLiveMixPublished(wrapper.getMedia());
        }
    }

    @Override
    public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
        for (RTCStreamWrapper wrapper : RTCRoomWrapper.getMediaType(streams).values()) {
            listener().onRemoteLiveMixUnpublished(wrapper.getMedia());
        }
    }

    /**
     * DEFAULT streams give a media-type event and every other stream type gives a tag event. For
     * example, muting video on the default camera stream calls onRemoteStateChanged(userId, VIDEO,
     * true).
     */
    private void onStateChanged(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean disabled) {
        if (stream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
            RCRTCIWMediaType type = RCRTCIWrapper.toMediaType(stream.getMediaType());
            listener().onRemoteStateChanged(remoteUser.getUserId(), type, disabled);
        } else {
            listener().onRemoteCustomStreamStateChanged(remoteUser.getUserId(), stream.getTag(), disabled);
        }
    }
}
