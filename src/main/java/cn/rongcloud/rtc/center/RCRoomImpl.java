/*
 * Keeps the state of one joined room so the engine can refresh it on join and role switches and
 * clear it on leave. All changing collections are guarded by the instance lock. Readers get copies
 * or single values, so they never iterate the live maps. Room events reach the internal listener
 * returned by getEventsListener. That listener posts each event to the engine's callback thread
 * and reads appListener again there, so an event still queued when the listener is cleared or
 * replaced goes to the current listener or is dropped.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main room: the local user, the remote users with their streams, the virtual live (MCU)
 * user of a live room, the ids of the other rooms joined from it and its CDN info. Events for the
 * app go through getEventsListener, which posts them on the engine's callback thread.
 */
public class RCRoomImpl implements RCRTCRoom {

    private static final String TAG = "RCRoomImpl";

    private final String roomId;
    private RCRTCRoomConfig roomConfig;
    private final RCLocalUserImpl localUser;
    /**
     * Insertion order is kept, so getRemoteUsers lists users in the order they were first added.
     */
    private final Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
    /**
     * May also be present in remoteUsers; getAllSubscribedStreams checks for that so its streams
     * are not counted twice.
     */
    private RCRTCRemoteUser virtualLiveUser;
    /**
     * Holds no duplicates and no null, because addOtherRoomId checks for both.
     */
    private final List<String> otherRoomIds = new ArrayList<>();
    /**
     * Keyed by room id: this room's own entry sits under roomId, and entries for other rooms can
     * sit beside it.
     */
    private final Map<String, CDNResourceInfo> cdnResourceInfos = new HashMap<>();
    private String sessionId;
    private final String clientSessionId;
    private String rtcToken;
    private RTCPingManager pingManager;
    /**
     * Volatile because the app sets it on its own thread while posted runnables read it on the
     * callback thread, neither holding the lock.
     */
    private volatile IRCRTCRoomEventsListener appListener;
    /**
     * One forwarding listener for the room's whole life; it never changes when the app listener
     * does.
     */
    private final IRCRTCRoomEventsListener eventsListener = new CallbackListener();

    public RCRoomImpl(String roomId, RCRTCRoomConfig roomConfig, String localUserId,
                      String clientSessionId) {
        this.roomId = roomId;
        this.roomConfig = roomConfig;
        // The local user shares this room's id; sessionId, rtcToken and pingManager stay null
        // until refreshData runs.
        this.localUser = new RCLocalUserImpl(localUserId, roomId);
        this.clientSessionId = clientSessionId;
    }

    /**
     * Replaces the room data after a join or a role switch. The local user and the app listener
     * stay.
     */
    public synchronized void refreshData(String roomId, RCRTCRoomConfig config,
                                         Map<String, RCRTCRemoteUser> users, String sessionId,
                                         String token, RTCPingManager pingManager, List defaultMsgList) {
        // A different room id is only logged: roomId is final, so the new data is still stored
        // under this room's id.
        if (!TextUtils.equals(this.roomId, roomId)) {
            FinLog.e(TAG, "refreshData: roomId " + roomId + " differs from " + this.roomId);
        }
        // A null config keeps the previous one instead of clearing it.
        if (config != null) {
            this.roomConfig = config;
        }
        // Clearing before copying drops users that are absent from the new map; the entries are
        // copied, so later changes to the caller's map do not show here.
        remoteUsers.clear();
        if (users != null) {
            remoteUsers.putAll(users);
        }
        this.sessionId = sessionId;
        this.rtcToken = token;
        // The old ping manager is stopped only when a different one replaces it. Passing the same
        // instance keeps it running, and passing null stops the old one.
        if (this.pingManager != pingManager) {
            stopPing();
        }
        this.pingManager = pingManager;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    public RCRTCRoomConfig getRoomConfig() {
        return roomConfig;
    }

    public RCRTCRoomType getRoomType() {
        // With no config, the room counts as a meeting room.
        return roomConfig == null ? RCRTCRoomType.MEETING : roomConfig.getRoomType();
    }

    @Override
    public RCRTCLocalUser getLocalUser() {
        return localUser;
    }

    @Override
    public synchronized RCRTCRemoteUser getRemoteUser(String userId) {
        // Returns null for an id that is not in the room.
        return remoteUsers.get(userId);
    }

    /**
     * A copy: callers remove entries from it while the room changes.
     */
    @Override
    public synchronized List<RCRTCRemoteUser> getRemoteUsers() {
        return new ArrayList<>(remoteUsers.values());
    }

    public synchronized void addRemoteUser(RCRTCRemoteUser remoteUser) {
        if (remoteUser != null) {
            // Users are keyed by id, so a second user with the same id replaces the first but
            // keeps the first one's place in the order.
            remoteUsers.put(remoteUser.getUserId(), remoteUser);
        }
    }

    public synchronized void removeRemoteUser(String userId) {
        remoteUsers.remove(userId);
    }

    public synchronized RCRTCRemoteUser getVirtualLiveUser() {
        return virtualLiveUser;
    }

    public synchronized void setVirtualLiveUser(RCRTCRemoteUser virtualLiveUser) {
        this.virtualLiveUser = virtualLiveUser;
    }

    /**
     * The streams of the virtual live user, or an empty list when there is none.
     */
    @Override
    public synchronized List<RCRTCInputStream> getLiveStreams() {
        // When a live user exists, its getStreams result is returned as it is.
        return virtualLiveUser == null ? new ArrayList<>() : virtualLiveUser.getStreams();
    }

    @Override
    public synchronized RCRTCCDNInputStream getCDNStream() {
        // Only an RCRemoteUserImpl carries a CDN stream; with no live user or another
        // implementation the result is null.
        if (virtualLiveUser instanceof RCRemoteUserImpl) {
            return ((RCRemoteUserImpl) virtualLiveUser).getCDNInputStream();
        }
        return null;
    }

    /**
     * A fresh list of every subscribed input stream of the remote users and the virtual live user.
     */
    public synchronized List<IStreamResource> getAllSubscribedStreams() {
        List<IStreamResource> result = new ArrayList<>();
        for (RCRTCRemoteUser user : remoteUsers.values()) {
            addSubscribed(user, result);
        }
        // containsValue uses equals, so a live user already listed among the remote users is not
        // added a second time.
        if (virtualLiveUser != null && !remoteUsers.containsValue(virtualLiveUser)) {
            addSubscribed(virtualLiveUser, result);
        }
        return result;
    }

    private static void addSubscribed(RCRTCRemoteUser user, List<IStreamResource> result) {
        for (RCRTCInputStream stream : user.getStreams()) {
            // Only RCInputStreamImpl has a subscribe state, so other stream types are skipped. For
            // example, a user with a SUBSCRIBED audio stream and an INIT video stream contributes
            // one entry.
            if (stream instanceof RCInputStreamImpl
                    && ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                result.add(stream);
            }
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getClientSessionId() {
        return clientSessionId;
    }

    public String getRtcToken() {
        return rtcToken;
    }

    public RTCPingManager getPingManager() {
        return pingManager;
    }

    public synchronized void addOtherRoomId(String otherRoomId) {
        // Adding "r2" twice leaves a single "r2" in the list.
        if (otherRoomId != null && !otherRoomIds.contains(otherRoomId)) {
            otherRoomIds.add(otherRoomId);
        }
    }

    public synchronized void removeOtherRoomId(String otherRoomId) {
        // The argument is a String, so List.remove(Object) runs; it removes the matching id, and
        // an unknown id changes nothing.
        otherRoomIds.remove(otherRoomId);
    }

    public synchronized void setCDNResourceInfo(CDNResourceInfo info) {
        // Writes the same slot that updateCDNResourceInfo writes when given this room's id.
        cdnResourceInfos.put(roomId, info);
    }

    public synchronized CDNResourceInfo getCDNResourceInfo() {
        return cdnResourceInfos.get(roomId);
    }

    /**
     * Stores the CDN info of this room or of an other room joined from it, keyed by that room id.
     */
    public synchronized void updateCDNResourceInfo(String roomId, String pullUrlJson) {
        // The parameter shadows the field, so the key is the caller's room id; a later call for
        // the same id replaces the earlier info.
        cdnResourceInfos.put(roomId, new CDNResourceInfo(pullUrlJson));
    }

    @Override
    public void registerRoomListener(IRCRTCRoomEventsListener listener) {
        // Replaces any earlier listener without taking the lock; passing null stops delivery,
        // including events that are already queued.
        appListener = listener;
    }

    /**
     * The listener gets the mixed remote audio before it is played; the bytes it returns are
     * played instead.
     */
    @Override
    public void setRemoteAudioDataListener(IRCRTCAudioDataListener listener) {
        // Goes through the engine's default audio stream. If that stream does not exist yet, the
        // listener is dropped and must be set again later.
        RCMicOutputStreamImpl micOutputStream = RTCEngineImpl.getInstance().mDefaultAudioStream;
        if (micOutputStream != null) {
            micOutputStream.setRemoteAudioDataListener(listener);
        }
    }

    @Override
    public void setAttributeValue(String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        // Attributes are scoped to this room by passing its id with the ROOM type; the outcome
        // arrives only through the callback.
        RTCEngineImpl.getInstance().setAttributeValue(roomId, RCAttributeType.ROOM, key, value, message, callback);
    }

    @Override
    public void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        RTCEngineImpl.getInstance().getAttributes(roomId, RCAttributeType.ROOM, keys, callback);
    }

    @Override
    public void deleteAttributes(List<String> keys, MessageContent message, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().deleteAttributes(roomId, RCAttributeType.ROOM, keys, message, callback);
    }

    @Override
    public void sendMessage(MessageContent message, IRongCoreCallback.ISendMessageCallback callback) {
        // No room id is passed, so the engine's IM signal path decides where the message goes.
        RTCEngineImpl.getInstance().sendIMSignal(message, callback);
    }

    /**
     * The engine sends room events here rather than to the app listener directly.
     */
    public IRCRTCRoomEventsListener getEventsListener() {
        return eventsListener;
    }

    /**
     * Leaves the room: every user, stream and id is dropped. The room id stays readable.
     */
    public synchronized void release() {
        FinLog.d(TAG, "release roomId: " + roomId);
        // The local user, config, session id and token are kept. appListener is cleared last, so
        // runnables that are still queued find null and drop their events.
        remoteUsers.clear();
        virtualLiveUser = null;
        otherRoomIds.clear();
        cdnResourceInfos.clear();
        stopPing();
        appListener = null;
    }

    /**
     * The broadcaster became an audience member: the remote users of the RTC room are dropped; the
     * audience side's data comes with refreshData.
     */
    public synchronized void switchToAudienceRelease() {
        // The virtual live user and the CDN info are kept.
        remoteUsers.clear();
        otherRoomIds.clear();
        stopPing();
    }

    private void stopPing() {
        // Nulling the field makes a second call do nothing; refreshData and both release paths
        // depend on that.
        if (pingManager != null) {
            pingManager.stop();
            pingManager = null;
        }
    }

    /**
     * The audience member became a broadcaster: the anchors and the virtual live user of the
     * audience side are dropped; the RTC room's data comes with refreshData.
     */
    public synchronized void switchToBroadcaster() {
        // The ping manager, other room ids and CDN info are kept.
        remoteUsers.clear();
        virtualLiveUser = null;
    }

    private void post(Runnable runnable) {
        // Skips posting when there is no listener. The runnable checks again, because the listener
        // can change between post and run.
        if (appListener == null) {
            return;
        }
        RTCEngineImpl.getInstance().postCallback(runnable);
    }

    /**
     * Every method only wraps its arguments and forwards them; no room state is updated here.
     */
    private class CallbackListener extends IRCRTCRoomEventsListener {

        private void forward(final Forward forward) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Read once into a local, so the null check and the call use the same listener
                    // even if it changes meanwhile.
                    IRCRTCRoomEventsListener listener = appListener;
                    if (listener != null) {
                        forward.to(listener);
                    }
                }
            });
        }

        @Override
        public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            forward(l -> l.onRemoteUserPublishResource(remoteUser, streams));
        }

        @Override
        public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            forward(l -> l.onRemoteUserUnpublishResource(remoteUser, streams));
        }

        @Override
        public void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
            forward(l -> l.onRemoteUserMuteAudio(remoteUser, stream, mute));
        }

        @Override
        public void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
            forward(l -> l.onRemoteUserMuteVideo(remoteUser, stream, mute));
        }

        @Override
        public void onUserJoined(RCRTCRemoteUser remoteUser) {
            forward(l -> l.onUserJoined(remoteUser));
        }

        @Override
        public void onUserLeft(RCRTCRemoteUser remoteUser) {
            forward(l -> l.onUserLeft(remoteUser));
        }

        @Override
        public void onUserOffline(RCRTCRemoteUser remoteUser) {
            forward(l -> l.onUserOffline(remoteUser));
        }

        @Override
        public void onReceiveMessage(Message message) {
            forward(l -> l.onReceiveMessage(message));
        }

        @Override
        public void onSwitchRole(String userId, RCRTCLiveRole role) {
            forward(l -> l.onSwitchRole(userId, role));
        }

        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            forward(l -> l.onVideoTrackAdd(userId, tag));
        }

        @Override
        public void onFirstRemoteVideoFrame(String userId, String tag) {
            forward(l -> l.onFirstRemoteVideoFrame(userId, tag));
        }

        @Override
        public void onReportFirstFrame(RCRTCInputStream stream, RCRTCMediaType mediaType) {
            forward(l -> l.onReportFirstFrame(stream, mediaType));
        }

        @Override
        public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
            forward(l -> l.onPublishLiveStreams(streams));
        }

        @Override
        public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
            forward(l -> l.onUnpublishLiveStreams(streams));
        }

        @Override
        public void onPublishCDNStream(RCRTCCDNInputStream stream) {
            forward(l -> l.onPublishCDNStream(stream));
        }

        @Override
        public void onUnpublishCDNStream(RCRTCCDNInputStream stream) {
            forward(l -> l.onUnpublishCDNStream(stream));
        }

        @Override
        public void onRequestJoinOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
            forward(l -> l.onRequestJoinOtherRoom(inviterRoomId, inviterUserId, extra));
        }

        @Override
        public void onCancelRequestOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
            forward(l -> l.onCancelRequestOtherRoom(inviterRoomId, inviterUserId, extra));
        }

        @Override
        public void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId, String inviteeRoomId,
                                            String inviteeUserId, boolean agree, String extra) {
            forward(l -> l.onResponseJoinOtherRoom(inviterRoomId, inviterUserId, inviteeRoomId,
                    inviteeUserId, agree, extra));
        }

        @Override
        public void onFinishOtherRoom(String roomId, String userId) {
            forward(l -> l.onFinishOtherRoom(roomId, userId));
        }
    }

    /**
     * The lambda target that each event method fills with its own arguments.
     */
    private interface Forward {
        void to(IRCRTCRoomEventsListener listener);
    }
}
