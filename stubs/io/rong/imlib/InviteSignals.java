// Stand-in for the RTC room service's cross-room invitation signals (invite, cancel, answer, end) and its invite timeout.
package io.rong.imlib;

import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;

import io.rong.imlib.model.Conversation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invite goes to the invitee in the invitee's room and stays pending until it is cancelled,
 * answered or its timeout passes (then both sides get a timeout message). An agreeing answer
 * stores the link (key to value) in both rooms' data; an end deletes the keys and tells the
 * other room's members.
 */
public final class InviteSignals {
    /** Milliseconds counted for one second of an invite's timeout. */
    public static volatile long secondMs = 1000;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "im-server-invite");
        t.setDaemon(true);
        return t;
    });

    private final RoomServer server;
    private final Map<String, ScheduledFuture<?>> pending = new HashMap<>();

    private InviteSignals(RoomServer server) {
        this.server = server;
    }

    static void register(RoomServer server) {
        InviteSignals invites = new InviteSignals(server);
        server.on("rtcInvite", invites::invite);
        server.on("rtcCancelInvite", invites::cancel);
        server.on("rtcInviteAnswer", invites::answer);
        server.on("rtcEndInvite", invites::end);
    }

    private byte[] invite(String userId, String roomId, byte[] data) throws Exception {
        RcRtcPbLiveInvite.RCRTCPBLiveInvite req = RcRtcPbLiveInvite.RCRTCPBLiveInvite.parseFrom(data);
        server.member(roomId, userId);
        server.member(req.getInviteeRoomId(), req.getInviteeUserId());
        String message = message(req.getInviteSessionId(), req.getInviteInfo());
        synchronized (pending) {
            pending.put(req.getInviteSessionId(), TIMER.schedule(() -> {
                synchronized (pending) {
                    if (pending.remove(req.getInviteSessionId()) == null) {
                        return;
                    }
                }
                send(userId, roomId, userId, "RCRTC:InviteTimeout", message);
                send(req.getInviteeUserId(), req.getInviteeRoomId(), userId, "RCRTC:InviteTimeout", message);
            }, req.getTimeoutTime() * secondMs, TimeUnit.MILLISECONDS));
            send(req.getInviteeUserId(), req.getInviteeRoomId(), userId, "RCRTC:Invite", message);
        }
        return new byte[0];
    }

    private byte[] cancel(String userId, String roomId, byte[] data) throws Exception {
        RcRtcPbLiveCancel.RCRTCPBLiveCancel req = RcRtcPbLiveCancel.RCRTCPBLiveCancel.parseFrom(data);
        server.member(roomId, userId);
        settle(req.getInviteSessionId());
        send(req.getInviteeUserId(), req.getInviteeRoomId(), userId, "RCRTC:CancelInvite",
                message(req.getInviteSessionId(), req.getInviteInfo()));
        return new byte[0];
    }

    private byte[] answer(String userId, String roomId, byte[] data) throws Exception {
        RcRtcPbLiveAnswer.RCRTCPBLiveAnswer req = RcRtcPbLiveAnswer.RCRTCPBLiveAnswer.parseFrom(data);
        server.member(roomId, userId);
        settle(req.getInviteSessionId());
        if (req.getAnswerCode() == 1) {
            synchronized (server) {
                for (RoomServer.Room room : rooms(roomId, req.getInviterRoomId())) {
                    room.innerData.put(req.getKey(), req.getValue());
                }
            }
        }
        JSONObject message = new JSONObject().put("answerCode", req.getAnswerCode())
                .put("inviteContent", req.getContent()).put("MultiRoomKey", req.getKey())
                .put("MultiRoomValue", req.getValue());
        send(req.getInviterUserId(), req.getInviterRoomId(), userId, "RCRTC:InviteAnswer", message.toString());
        return new byte[0];
    }

    private byte[] end(String userId, String roomId, byte[] data) throws Exception {
        RcRtcPbLiveHangup.RCRTCPBLiveHangup req = RcRtcPbLiveHangup.RCRTCPBLiveHangup.parseFrom(data);
        server.member(roomId, userId);
        synchronized (server) {
            for (RoomServer.Room room : rooms(roomId, req.getOtherRoomId())) {
                room.innerData.keySet().removeAll(req.getKeyList());
            }
        }
        server.sendToOthers(req.getOtherRoomId(), userId, "RCRTC:EndInvite",
                message(req.getInviteSessionId(), req.getContent()));
        return new byte[0];
    }

    /** The invite leaves the pending ones; refused when it is not pending (timed out or unknown). */
    private void settle(String inviteSessionId) throws RoomServer.Failure {
        ScheduledFuture<?> timeout;
        synchronized (pending) {
            timeout = pending.remove(inviteSessionId);
        }
        if (timeout == null) {
            throw new RoomServer.Failure(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR.getValue());
        }
        timeout.cancel(false);
    }

    private List<RoomServer.Room> rooms(String... roomIds) {
        List<RoomServer.Room> list = new ArrayList<>();
        for (String roomId : roomIds) {
            RoomServer.Room room = server.getRoom(roomId);
            if (room != null) {
                list.add(room);
            }
        }
        return list;
    }

    private static String message(String inviteSessionId, String inviteInfo) throws JSONException {
        return new JSONObject().put("inviteSessionId", inviteSessionId).put("inviteInfo", inviteInfo).toString();
    }

    private static void send(String toUserId, String roomId, String fromUserId, String objectName, String content) {
        ImServer.get().deliver(toUserId, Conversation.ConversationType.RTC_ROOM, roomId, fromUserId, objectName,
                content.getBytes(StandardCharsets.UTF_8));
    }
}
