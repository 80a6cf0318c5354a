/*
 * Holds this client's view of another room: its id, type, session id, a table of remote users in
 * insertion order, and an application listener. Room events reach the internal CallbackListener
 * returned by getRCRoomListener. It forwards each event to the current application listener, on
 * callbackHandler's thread when a handler was given and on the caller's thread otherwise. Access
 * to the user table is synchronized on the instance. release clears the table and drops the
 * listener, so later events are discarded.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RCOtherRoomImpl implements RCRTCOtherRoom {
    private static final String TAG = "RCOtherRoomImpl";
    /**
     * An empty listener that inherits every method unchanged; target() uses it when no application
     * listener is set at run time, so a queued callback never calls through null.
     */
    private static final IRCRTCOtherRoomEventsListener NO_OP = new IRCRTCOtherRoomEventsListener() {
    };

    private final String roomId;
    private final RCRTCRoomType roomType;
    private final String sessionId;
    private final Handler callbackHandler;
    /**
     * LinkedHashMap keeps users in arrival order, which getRemoteUsers preserves; re-adding an id
     * replaces the object but keeps its position.
     */
    private final Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
    /**
     * Volatile because it is written by registerOtherRoomEventsListener and release, and read by
     * post and target, possibly on other threads and without the lock.
     */
    private volatile IRCRTCOtherRoomEventsListener appListener;
    private final IRCRTCOtherRoomEventsListener roomListener = new CallbackListener();

    public RCOtherRoomImpl(String roomId, RCRTCRoomType roomType, Map<String, RCRTCRemoteUser> users,
            String sessionId, Handler callbackHandler) {
        this.roomId = roomId;
        this.roomType = roomType;
        this.sessionId = sessionId;
        this.callbackHandler = callbackHandler;
        if (users != null) {
            // The entries are copied into this room's own map, so later changes to the caller's
            // map do not affect it.
            remoteUsers.putAll(users);
        }
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public synchronized RCRTCRemoteUser getRemoteUser(String userId) {
        return remoteUsers.get(userId);
    }

    @Override
    public synchronized List<RCRTCRemoteUser> getRemoteUsers() {
        // Returns a copy so that callers can iterate while other threads add or remove users.
        return new ArrayList<>(remoteUsers.values());
    }

    public synchronized void addRemoteUser(RCRTCRemoteUser remoteUser) {
        if (remoteUser != null) {
            // Keyed by getUserId(); a null user is ignored.
            remoteUsers.put(remoteUser.getUserId(), remoteUser);
        }
    }

    public synchronized void removeRemoteUser(String userId) {
        remoteUsers.remove(userId);
    }

    @Override
    public void registerOtherRoomEventsListener(IRCRTCOtherRoomEventsListener listener) {
        // A later call replaces the earlier listener; passing null stops callbacks the same way
        // release does.
        appListener = listener;
    }

    public IRCRTCOtherRoomEventsListener getRCRoomListener() {
        return roomListener;
    }

    public synchronized void release() {
        FinLog.d(TAG, "release roomId: " + roomId + " , sessionId: " + sessionId + " , roomType: " + roomType);
        remoteUsers.clear();
        appListener = null;
    }

    private void post(Runnable runnable) {
        // This is checked when the event arrives, but the listener may still be cleared before a
        // queued runnable runs; target() covers that case by falling back to NO_OP.
        if (appListener == null) {
            return;
        }
        if (callbackHandler != null) {
            // Handler.post queues the call on the handler's thread, so callbacks run in order
            // there and after this method has returned.
            callbackHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private class CallbackListener extends IRCRTCOtherRoomEventsListener {

        private IRCRTCOtherRoomEventsListener target() {
            // Reads the volatile field once, so the null check and the call use the same listener.
            IRCRTCOtherRoomEventsListener listener = appListener;
            return listener != null ? listener : NO_OP;
        }

        @Override
        public void onRemoteUserPublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
                List<RCRTCInputStream> streams) {
            // Arguments are captured as given, so the application sees the same list object the
            // event carried.
            post(() -> target().onRemoteUserPublishResource(room, remoteUser, streams));
        }

        @Override
        public void onRemoteUserUnpublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
                List<RCRTCInputStream> streams) {
            post(() -> target().onRemoteUserUnpublishResource(room, remoteUser, streams));
        }

        @Override
        public void onRemoteUserMuteAudio(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
                RCRTCInputStream stream, boolean mute) {
            post(() -> target().onRemoteUserMuteAudio(room, remoteUser, stream, mute));
        }

        @Override
        public void onRemoteUserMuteVideo(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
                RCRTCInputStream stream, boolean mute) {
            post(() -> target().onRemoteUserMuteVideo(room, remoteUser, stream, mute));
        }

        @Override
        public void onUserJoined(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
            post(() -> target().onUserJoined(room, remoteUser));
        }

        @Override
        public void onUserLeft(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
            post(() -> target().onUserLeft(room, remoteUser));
        }

        @Override
        public void onUserOffline(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
            post(() -> target().onUserOffline(room, remoteUser));
        }

        @Override
        public void onVideoTrackAdd(RCRTCOtherRoom room, String userId, String tag) {
            post(() -> target().onVideoTrackAdd(room, userId, tag));
        }

        @Override
        public void onReceiveMessage(RCRTCOtherRoom room, Message message) {
            post(() -> target().onReceiveMessage(room, message));
        }
    }
}
