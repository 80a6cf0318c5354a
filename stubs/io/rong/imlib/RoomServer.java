// Stand-in for the RTC room service behind the IM server: answers the RTC signalling requests by signal name.
package io.rong.imlib;

import android.util.Log;

import cn.rongcloud.rtc.proto.RcRtcPbConfig;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom;
import cn.rongcloud.rtc.proto.RcRtcPbPullKv;
import cn.rongcloud.rtc.proto.RcRtcPbQueryData;
import cn.rongcloud.rtc.proto.RcRtcPbQuitRoom;
import cn.rongcloud.rtc.proto.RcRtcPbSetData;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserResource;
import cn.rongcloud.rtc.proto.RcRtcPbToken;
import cn.rongcloud.rtc.proto.RcRtcPbViewerJoinRoom;

import io.rong.imlib.model.Conversation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the rooms: members with their data (inner data, incl. published resources, and outer
 * attributes), room key-values, session ids and tokens. Requests are decoded by signal name
 * through the table {@link #on}; a handler returns the reply bytes or throws {@link Failure}.
 * Room messages go to the other members through {@link ImServer}. Members driven by a run join,
 * leave, go offline or are kicked through the public methods. Data types: 1 room, 2 user; api
 * types: 1 outer, 2 inner.
 */
public final class RoomServer implements ImServer.SignalHandler {
    private static final String TAG = "RoomServer";
    public static final String USER_STATE = "RCRTC:RoomUserState";
    public static final String KICK = "RCRTC:Kick";
    public static final String TOTAL_RESOURCES = "RCRTC:TotalContentResources";
    public static final int ROOM = 1;
    public static final int OUTER = 1;

    /** Answers one signal; runs on the server's signalling thread. */
    public interface Signal {
        byte[] handle(String userId, String roomId, byte[] data) throws Exception;
    }

    /** A refusal with an error code, passed to the client as is. */
    public static final class Failure extends Exception {
        final int code;

        public Failure(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** One room: members (user id to inner data and to outer attributes) and room data by api type. */
    public static final class Room {
        public final String roomId;
        public final String sessionId = UUID.randomUUID().toString();
        public final Map<String, Map<String, String>> members = new LinkedHashMap<>();
        public final Map<String, Map<String, String>> attributes = new LinkedHashMap<>();
        public final Map<String, String> innerData = new LinkedHashMap<>();
        public final Map<String, String> outerData = new LinkedHashMap<>();
        public final Set<String> viewers = new LinkedHashSet<>();

        Room(String roomId) {
            this.roomId = roomId;
        }

        Map<String, String> data(int dataType, int apiType, String userId) {
            if (dataType == ROOM) {
                return apiType == OUTER ? outerData : innerData;
            }
            Map<String, Map<String, String>> byUser = apiType == OUTER ? attributes : members;
            return byUser.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        }
    }

    private final Map<String, Signal> signals = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** The media defaults (JSON) the server hands every client that asks for its config. */
    public volatile String mediaConfig = "{}";

    public RoomServer() {
        on("rtcToken", (userId, roomId, data) -> {
            RcRtcPbToken.RCRTCPBTokenRequest.parseFrom(data);
            return RcRtcPbToken.RCRTCPBTokenResponse.newBuilder().setToken(token(userId)).build().toByteArray();
        });
        on("rtcRJoin_data", (userId, roomId, data) -> join(roomId, userId,
                RcRtcPbJoinRoom.RCRTCPBJoinRequest.parseFrom(data).getUserData()));
        on("rtcRExit", (userId, roomId, data) -> {
            leave(RcRtcPbQuitRoom.RCRTCPBQuitRoom.parseFrom(data).getRoomId(), userId, "LEFT");
            return new byte[0];
        });
        on("rtcSetData", (userId, roomId, data) -> {
            RcRtcPbSetData.RCRTCPBSetData req = RcRtcPbSetData.RCRTCPBSetData.parseFrom(data);
            synchronized (this) {
                member(roomId, userId).data(req.getDataType(), req.getApiType(), userId).put(req.getKeys(), req.getValue());
            }
            sendToOthers(roomId, userId, req.getObjectName(), req.getContent());
            return new byte[0];
        });
        on("rtcQryData", (userId, roomId, data) -> {
            RcRtcPbQueryData.RCRTCPBQueryDataRequest req = RcRtcPbQueryData.RCRTCPBQueryDataRequest.parseFrom(data);
            RcRtcPbQueryData.RCRTCPBQueryDataResponse.Builder res = RcRtcPbQueryData.RCRTCPBQueryDataResponse.newBuilder();
            synchronized (this) {
                Map<String, String> map = member(roomId, userId).data(req.getDataType(), req.getApiType(), userId);
                for (Map.Entry<String, String> e : map.entrySet()) {
                    if (req.getKeysCount() == 0 || req.getKeysList().contains(e.getKey())) {
                        res.addMap(RcRtcPbQueryData.RCRTCPBQueryDataResponse.RCRTCPBQryDataMap.newBuilder()
                                .setKey(e.getKey()).setValue(e.getValue()));
                    }
                }
            }
            return res.build().toByteArray();
        });
        on("rtcDelData", (userId, roomId, data) -> {
            RcRtcPbQueryData.RCRTCPBQueryDataRequest req = RcRtcPbQueryData.RCRTCPBQueryDataRequest.parseFrom(data);
            synchronized (this) {
                member(roomId, userId).data(req.getDataType(), req.getApiType(), userId).keySet()
                        .removeAll(req.getKeysList());
            }
            sendToOthers(roomId, userId, req.getObjectName(), req.getContent());
            return new byte[0];
        });
        on("rtcPullKv", (userId, roomId, data) -> {
            Room room = room(RcRtcPbPullKv.RCRTCPBPullKVRequest.parseFrom(data).getRoomId());
            RcRtcPbPullKv.RCRTCPBPullKVResponse.Builder res = RcRtcPbPullKv.RCRTCPBPullKVResponse.newBuilder();
            synchronized (this) {
                for (Map.Entry<String, String> e : kv(room).entrySet()) {
                    res.addEntries(RcRtcPbPullKv.RCRTCPBKVEntity.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
                }
            }
            return res.build().toByteArray();
        });
        on("userSetData", (userId, roomId, data) -> {
            RcRtcPbSetUserResource.RCRTCPBSetUserResource req = RcRtcPbSetUserResource.RCRTCPBSetUserResource.parseFrom(data);
            JSONObject total = new JSONObject();
            synchronized (this) {
                Map<String, String> userData = member(roomId, userId).data(2, 2, userId);
                for (RcRtcPbSetUserResource.RCRTCPBValueInfo info : req.getValueInfoList()) {
                    userData.put(info.getKey(), info.getValue());
                }
                for (Map.Entry<String, String> e : userData.entrySet()) {
                    total.put(e.getKey(), e.getValue());
                }
            }
            sendToOthers(roomId, userId, req.getObjectName(), total.toString());
            for (RcRtcPbSetUserResource.RCRTCPBValueInfo info : req.getContentList()) {
                sendToOthers(roomId, userId, info.getKey(), info.getValue());
            }
            kvChanged(roomId);
            return new byte[0];
        });
        on("rtcUserState", (userId, roomId, data) -> new byte[0]);
        on("viewerJoinR", (userId, roomId, data) -> {
            RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomRequest.parseFrom(data);
            synchronized (this) {
                room(roomId).viewers.add(userId);
            }
            return RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomResponse.newBuilder().setToken(token(userId)).build()
                    .toByteArray();
        });
        on("viewerExitR", (userId, roomId, data) -> {
            Room room = getRoom(RcRtcPbQuitRoom.RCRTCPBQuitRoom.parseFrom(data).getRoomId());
            synchronized (this) {
                if (room != null && room.viewers.remove(userId) && room.members.isEmpty() && room.viewers.isEmpty()) {
                    rooms.remove(room.roomId);
                }
            }
            return new byte[0];
        });
        on("rtcIdentityChange", (userId, roomId, data) -> {
            RcRtcPbJoinRoom.RCRTCPBJoinRequest req = RcRtcPbJoinRoom.RCRTCPBJoinRequest.parseFrom(data);
            if (req.getIdentitychangeType() == 2) {
                synchronized (this) {
                    Room room = getRoom(roomId);
                    if (room == null || !room.viewers.remove(userId)) {
                        throw new Failure(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR.getValue());
                    }
                }
                return join(roomId, userId, req.getUserData(), userState(userId, "JOIN", 2));
            }
            Room room = member(roomId, userId);
            synchronized (this) {
                room.members.remove(userId);
                room.attributes.remove(userId);
                room.viewers.add(userId);
            }
            ImServer.get().leaveRoom(roomId, userId);
            sendToOthers(roomId, userId, USER_STATE, userState(userId, "LEFT", 1));
            kvChanged(roomId);
            return RcRtcPbJoinRoom.RCRTCPBJoinResponse.newBuilder().setToken(token(userId))
                    .setSessionId(room.sessionId).build().toByteArray();
        });
        on("rtcPing", (userId, roomId, data) -> {
            member(roomId, userId);
            return new byte[0];
        });
        on("qrySpecRtcConf", (userId, roomId, data) -> {
            RcRtcPbConfig.RCRTCPBConfigRequest.parseFrom(data);
            return RcRtcPbConfig.RCRTCPBConfigResponse.newBuilder().setConfig(mediaConfig).build().toByteArray();
        });
        InviteSignals.register(this);
    }

    /** Creates a room server and makes it answer the IM server's signalling. */
    public static RoomServer install() {
        RoomServer server = new RoomServer();
        ImServer.get().setSignalHandler(server);
        return server;
    }

    /** Adds or replaces the handler of a signal name. */
    public void on(String signalName, Signal signal) {
        signals.put(signalName, signal);
    }

    @Override
    public void onSignal(String userId, String roomId, String signalName, boolean flag, byte[] data,
                         IRongCoreCallback.ResultCallback<byte[]> callback) {
        Signal signal = signals.get(signalName);
        byte[] reply;
        try {
            if (signal == null) {
                throw new Failure(IRongCoreEnum.CoreErrorCode.NOT_IMPLEMENTED.getValue());
            }
            reply = signal.handle(userId, roomId, data);
        } catch (Failure e) {
            Log.w(TAG, signalName + " refused: " + e.code);
            if (callback != null) {
                callback.onError(IRongCoreEnum.CoreErrorCode.valueOf(e.code));
            }
            return;
        } catch (Exception e) {
            Log.e(TAG, signalName + " failed", e);
            if (callback != null) {
                callback.onError(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(reply);
        }
    }

    public Room getRoom(String roomId) {
        return rooms.get(roomId);
    }

    /** The room, created on first use. */
    public Room room(String roomId) {
        return rooms.computeIfAbsent(roomId, Room::new);
    }

    /** The room the user is a member of; refused with PARAMETER_ERROR otherwise. */
    public Room member(String roomId, String userId) throws Failure {
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) {
            throw new Failure(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR.getValue());
        }
        return room;
    }

    public String token(String userId) {
        return "rtc-" + userId + "-" + UUID.randomUUID();
    }

    /**
     * Adds the member (with one user-data pair when the key is set) and tells the others; returns
     * the join reply: token, session id, room inner data and every member's inner data.
     */
    public byte[] join(String roomId, String userId, RcRtcPbJoinRoom.RCRTCPBKV userData) {
        return join(roomId, userId, userData, userState(userId, "JOIN"));
    }

    private byte[] join(String roomId, String userId, RcRtcPbJoinRoom.RCRTCPBKV userData, String state) {
        RcRtcPbJoinRoom.RCRTCPBJoinResponse.Builder res = RcRtcPbJoinRoom.RCRTCPBJoinResponse.newBuilder();
        synchronized (this) {
            Room room = room(roomId);
            Map<String, String> data = room.data(2, 2, userId);
            if (userData != null && !userData.getKey().isEmpty()) {
                data.put(userData.getKey(), userData.getValue());
            }
            res.setToken(token(userId)).setSessionId(room.sessionId);
            for (Map.Entry<String, String> e : room.innerData.entrySet()) {
                res.addRoomData(RcRtcPbJoinRoom.RCRTCPBKV.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
            }
            for (Map.Entry<String, Map<String, String>> member : room.members.entrySet()) {
                RcRtcPbJoinRoom.RCRTCPBUserInfo.Builder info =
                        RcRtcPbJoinRoom.RCRTCPBUserInfo.newBuilder().setUserId(member.getKey());
                for (Map.Entry<String, String> e : member.getValue().entrySet()) {
                    info.addUserData(RcRtcPbJoinRoom.RCRTCPBKV.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
                }
                res.addUserData(info);
            }
        }
        ImServer.get().joinRoom(roomId, userId);
        sendToOthers(roomId, userId, USER_STATE, state);
        kvChanged(roomId);
        return res.build().toByteArray();
    }

    /** Removes the member and sends the others a user state (LEFT or OFFLINE). */
    public void leave(String roomId, String userId, String state) throws Failure {
        Room room = member(roomId, userId);
        synchronized (this) {
            room.members.remove(userId);
            room.attributes.remove(userId);
        }
        ImServer.get().leaveRoom(roomId, userId);
        sendToOthers(roomId, userId, USER_STATE, userState(userId, state));
        kvChanged(roomId);
        if (room.members.isEmpty() && room.viewers.isEmpty()) {
            rooms.remove(roomId);
        }
    }

    /** Removes the member, sends it a kick message and tells the others it left. */
    public void kick(String roomId, String userId) throws Failure {
        ImServer.get().deliver(userId, Conversation.ConversationType.RTC_ROOM, roomId, "", KICK,
                "{}".getBytes(StandardCharsets.UTF_8));
        leave(roomId, userId, "LEFT");
    }

    /** Sends a message of this object name to the room's other members (nothing for an empty name). */
    public void sendToOthers(String roomId, String fromUserId, String objectName, String content) {
        if (objectName == null || objectName.isEmpty()) {
            return;
        }
        ImServer.get().deliverToRoom(roomId, fromUserId, objectName,
                content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8), fromUserId);
    }

    public static String userState(String userId, String state) {
        try {
            JSONObject user = new JSONObject().put("userId", userId).put("state", state);
            return new JSONObject().put("users", new JSONArray().put(user)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A role switch: the user state also names the new role (1 audience, 2 broadcaster). */
    public static String userState(String userId, String state, int role) {
        try {
            JSONObject user = new JSONObject().put("userId", userId).put("state", state).put("role", role);
            return new JSONObject().put("users", new JSONArray().put(user)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The room's key-values as its viewers pull them: room inner data, the anchors (members), each
     * anchor's resources (uris, mcu_uris), the session id and the CDN its anchors spread.
     */
    public synchronized Map<String, String> kv(Room room) throws JSONException {
        Map<String, String> kv = new LinkedHashMap<>(room.innerData);
        String cdn = room.innerData.get("cdn_uris");
        kv.put("RC_ANCHOR_LIST", new JSONArray(room.members.keySet()).toString());
        for (Map.Entry<String, Map<String, String>> member : room.members.entrySet()) {
            JSONObject res = new JSONObject();
            for (String key : new String[]{"uris", "mcu_uris"}) {
                res.putOpt(key, member.getValue().get(key));
            }
            if (res.length() > 0) {
                kv.put("RC_RES_" + member.getKey(), res.toString());
            }
            if (member.getValue().containsKey("cdn_uris")) {
                cdn = member.getValue().get("cdn_uris");
            }
        }
        kv.put("RC_RTC_SESSIONID", room.sessionId);
        if (cdn != null) {
            kv.put("RC_CDN", new JSONObject().put("cdn_uris", cdn).toString());
        }
        return kv;
    }

    /** Tells the room's viewers its key-values changed: the event is the room id. */
    public void kvChanged(String roomId) {
        Room room = getRoom(roomId);
        List<String> viewers;
        synchronized (this) {
            viewers = room == null ? new ArrayList<>() : new ArrayList<>(room.viewers);
        }
        for (String viewer : viewers) {
            ImServer.get().pushRoomEvent(viewer, roomId.getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized List<String> getMembers(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<>() : new ArrayList<>(room.members.keySet());
    }
}
