/*
 * Declares what the local participant can do in a room. It can publish and unpublish its own
 * output streams, singly, as a list or as the defaults, either to the room or as live streams. It
 * can also subscribe to remote input streams, manage user attributes, run the cross-room
 * invitation exchange and switch between audience and broadcaster. Every operation reports through
 * a callback: IRCRTCResultCallback for plain success or failure, and IRCRTCResultDataCallback when
 * a value such as RCRTCLiveInfo or an attribute map comes back.
 */
package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;

import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;

public interface RCRTCLocalUser {

    String getUserId();

    List<RCRTCOutputStream> getStreams();

    boolean containsStream(RCRTCOutputStream stream);

    RCRTCMicOutputStream getDefaultAudioStream();

    RCRTCCameraOutputStream getDefaultVideoStream();

    void publishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback);

    void publishStreams(List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callback);

    void publishDefaultStreams(IRCRTCResultCallback callback);

    void publishLiveStream(RCRTCOutputStream stream, IRCRTCResultDataCallback<RCRTCLiveInfo> callback);

    void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> callback);

    void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback);

    /**
     * Unlike the other list methods, this one takes exactly List<RCRTCOutputStream>. A list typed
     * with a subclass such as RCRTCMicOutputStream does not compile here and must be copied or
     * widened first.
     */
    void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback);

    void unpublishDefaultStreams(IRCRTCResultCallback callback);

    void unpublishLiveStream(RCRTCOutputStream stream, IRCRTCResultCallback callback);

    void unpublishDefaultLiveStreams(IRCRTCResultCallback callback);

    void subscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback);

    void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback);

    void unsubscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback);

    void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback);

    void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType type, RCRTCLiveCallback callback);

    void setAttributeValue(String key, String value, MessageContent content, IRCRTCResultCallback callback);

    void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback);

    void deleteAttributes(List<String> keys, MessageContent content, IRCRTCResultCallback callback);

    /**
     * The invitation parameters mirror those of IRCRTCRoomEventsListener's onRequestJoinOtherRoom,
     * onCancelRequestOtherRoom and onResponseJoinOtherRoom.
     */
    void requestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, boolean autoMix, String extra,
                              IRCRTCResultCallback callback);

    void cancelRequestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, String extra,
                                    IRCRTCResultCallback callback);

    void responseJoinOtherRoom(String inviterRoomId, String inviterUserId, boolean agree, boolean autoMix,
                               String extra, IRCRTCResultCallback callback);

    /**
     * IRCRTCSwitchRoleCallback adds onKicked to success and failure, so a role switch can end in
     * three ways.
     */
    void switchToAudience(IRCRTCSwitchRoleCallback callback);

    /**
     * Takes the output streams for the new role and returns an RCRTCLiveInfo. Its callback also
     * has an onKicked outcome.
     */
    void switchToBroadcaster(List<? extends RCRTCOutputStream> streams,
                             IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callback);
}
