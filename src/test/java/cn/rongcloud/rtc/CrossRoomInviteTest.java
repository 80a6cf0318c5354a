/*
 * Tests cross-room invitations in both directions between the local user in room A and a remote
 * member of room B. Invites turns each room callback into a string on a queue, and next waits for
 * the following one, so the assertions read events in arrival order. bobSignal injects a signal as
 * if the remote member sent it, and take waits for a message of a given type delivered to that
 * member. Each test shortens InviteSignals.secondMs so invitation timeouts fire within
 * milliseconds, and tearDown puts it back to 1000.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import io.rong.imlib.ImServer;
import io.rong.imlib.InviteSignals;
import io.rong.imlib.model.Message;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invitations between alice (room A, the app) and bob (room B, driven through the IM stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CrossRoomInviteTest {
    /**
     * Inner-data key for a link in which room B invited room A; the inviter's room comes first,
     * just as roomA_roomB is used in the other direction.
     */
    private static final String KEY_BA = "roomB_roomA";

    /** Records the main room's invitation events. */
    static class Invites extends RtcHost.RoomEvents {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        String next() {
            // poll returns null while the queue is empty, which await treats as not ready yet.
            return RtcHost.await(events::poll);
        }

        @Override
        public void onRequestJoinOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
            // Joins the fields with colons, so one string equality checks every argument.
            events.add("request:" + inviterRoomId + ":" + inviterUserId + ":" + extra);
        }

        @Override
        public void onCancelRequestOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
            events.add("cancel:" + inviterRoomId + ":" + inviterUserId + ":" + extra);
        }

        @Override
        public void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId, String inviteeRoomId,
                String inviteeUserId, boolean agree, String extra) {
            events.add("response:" + inviterRoomId + ":" + inviterUserId + ":" + inviteeRoomId + ":"
                    + inviteeUserId + ":" + agree + ":" + extra);
        }

        @Override
        public void onFinishOtherRoom(String roomId, String userId) {
            events.add("finish:" + roomId + ":" + userId);
        }
    }

    private RtcHost host;

    @After
    public void tearDown() {
        // The timing is static and shared, so it must be restored even after a failed test, or
        // later tests would run with 10 ms seconds.
        InviteSignals.secondMs = 1000;
        host.close();
    }

    /** Bob (a member of room B) sends a signal on room B. */
    static void bobSignal(RtcHost host, String name, com.google.protobuf.MessageLite request) {
        // Serializes the protobuf request to bytes, the form the server's signal entry takes.
        host.server.onSignal("bob", "roomB", name, true, request.toByteArray(), null);
    }

    /** Bob invites alice into room B's link, with this timeout in seconds. */
    static void bobInvites(RtcHost host, String sessionId, int timeout, String extra) {
        // The invite info repeats the room, user, timeout and session of the protobuf fields, with
        // the extra folded in by toString.
        bobSignal(host, "rtcInvite", RcRtcPbLiveInvite.RCRTCPBLiveInvite.newBuilder().setInviteeRoomId("roomA")
                .setInviteeUserId("alice").setTimeoutTime(timeout).setInviteSessionId(sessionId)
                .setInviteInfo(new InviteInfo("roomA", "alice", timeout, sessionId, "roomB", "bob", true).toString(extra))
                .build());
    }

    static Message take(ImServer.Member member, String objectName) throws InterruptedException {
        Message message = member.takeMessage(objectName, RtcHost.TIMEOUT);
        // A missing message fails the test with its type name, instead of causing a null
        // dereference later.
        if (message == null) {
            throw new AssertionError("no " + objectName);
        }
        return message;
    }

    /**
     * Runs an asynchronous call with a fresh Result and waits on get for its outcome.
     */
    private static void ok(java.util.function.Consumer<RtcHost.Result<Object>> call) {
        RtcHost.Result<Object> result = new RtcHost.Result<>();
        call.accept(result);
        result.get();
    }

    @Test
    public void localUserInvitesCancelsIsAnsweredAndTimesOut() throws Exception {
        host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("roomB", "bob");
        RCRTCRoom room = host.joinLive("roomA", RCRTCLiveRole.BROADCASTER);
        Invites invites = new Invites();
        room.registerRoomListener(invites);
        RCRTCLocalUser me = room.getLocalUser();

        // First invitation: the message reaching the remote member must name the local room and
        // user as inviter and carry the extra.
        ok(r -> me.requestJoinOtherRoom("roomB", "bob", true, "pk?", r));
        InviteMessage invite = (InviteMessage) take(bob, "RCRTC:Invite").getContent();
        assertEquals("roomA", invite.getInviteInfo().getInviterRoomId());
        assertEquals("alice", invite.getInviteInfo().getInviterUserId());
        assertEquals("pk?", invite.getExtra());

        // Cancels before any answer; the cancel message carries its invite info as a JSON string.
        ok(r -> me.cancelRequestJoinOtherRoom("roomB", "bob", "sorry", r));
        CancelInviteMessage cancel = (CancelInviteMessage) take(bob, "RCRTC:CancelInvite").getContent();
        assertEquals("alice", new JSONObject(cancel.getInviteInfo()).getString("inviterUserId"));

        ok(r -> me.requestJoinOtherRoom("roomB", "bob", false, "pk?", r));
        // The session id is read from the delivered message, so the injected answer matches this
        // invitation.
        String sessionId = ((InviteMessage) take(bob, "RCRTC:Invite").getContent()).getInviteSessionId();
        // Link description the answer stores under roomA_roomB; room A's inner data must later
        // hold exactly this JSON.
        String pk = new PKInfo("alice", "roomA", false, "bob", "roomB", true, sessionId).getJSON();
        // Answer code 1 must surface as agree true in the response event, with the content's
        // extra.
        bobSignal(host, "rtcInviteAnswer", RcRtcPbLiveAnswer.RCRTCPBLiveAnswer.newBuilder().setAnswerCode(1)
                .setInviterUserId("alice").setInviterRoomId("roomA").setInviteSessionId(sessionId).setKey("roomA_roomB")
                .setValue(pk).setContent(new JSONObject().put("inviteeUserId", "bob").put("inviteeRoomId", "roomB")
                        .put("inviterRoomId", "roomA").put("inviterUserId", "alice").put("extra", "ok").toString())
                .build());
        assertEquals("response:roomA:alice:roomB:bob:true:ok", invites.next());
        assertEquals(pk, host.server.getRoom("roomA").innerData.get("roomA_roomB"));
        RtcHost.Result<RCRTCLiveInfo> published = new RtcHost.Result<>();
        me.publishDefaultLiveStreams(published);
        published.get();
        // After the agreed link, publishing live streams must not add a pushOtherRooms field to
        // the exchange request.
        assertFalse(SubscribeTest.last(host.media.calls("/exchange")).json().has("pushOtherRooms"));

        // Shrinks the timeout unit so the third invitation expires quickly and the member receives
        // InviteTimeout.
        InviteSignals.secondMs = 10;
        ok(r -> me.requestJoinOtherRoom("roomB", "bob", false, "", r));
        take(bob, "RCRTC:InviteTimeout");
        MultiRoomManager rooms = host.engine.mInRoomState.getMultiRoomManager();
        // Waits until the pending invitation to the member is dropped from the multi-room manager,
        // so the cancel below finds none.
        RtcHost.await(() -> rooms.getInviteMessageElement().get("bob") == null ? true : null);
        RtcHost.Result<Object> late = new RtcHost.Result<>();
        me.cancelRequestJoinOtherRoom("roomB", "bob", "", late);
        // Cancelling an invitation that has timed out reports CANCELLED_INVITATION_DOES_NOT_EXIST
        // rather than succeeding.
        assertEquals(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, late.code());
    }

    @Test
    public void remoteUserInvitesCancelsIsAnsweredTimesOutAndEnds() throws Exception {
        host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("roomB", "bob");
        // Joins as a plain room member, not through the live path used by the other test.
        RCRTCRoom room = host.join("roomA");
        Invites invites = new Invites();
        room.registerRoomListener(invites);
        RCRTCLocalUser me = room.getLocalUser();

        // Session s1 is cancelled, s2 refused, s3 accepted and s4 left to time out; a distinct id
        // keeps each invitation apart.
        bobInvites(host, "s1", 30, "join?");
        assertEquals("request:roomB:bob:join?", invites.next());
        bobSignal(host, "rtcCancelInvite", RcRtcPbLiveCancel.RCRTCPBLiveCancel.newBuilder().setInviteeUserId("alice")
                .setInviteeRoomId("roomA").setInviteSessionId("s1").setInviteInfo(new JSONObject()
                        .put("inviterRoomId", "roomB").put("inviterUserId", "bob").put("extra", "no").toString())
                .build());
        assertEquals("cancel:roomB:bob:no", invites.next());

        bobInvites(host, "s2", 30, "join?");
        // Drains the request event so the queue holds only later events.
        invites.next();
        // A refusal sends answer code 0 with the extra inside the invite content, and writes
        // nothing under the link key in room B.
        ok(r -> me.responseJoinOtherRoom("roomB", "bob", false, false, "busy", r));
        InviteAnswerMessage refused = (InviteAnswerMessage) take(bob, "RCRTC:InviteAnswer").getContent();
        assertEquals(0, refused.getAnswerCode());
        assertEquals("busy", new JSONObject(refused.getInviteContent()).getString("extra"));
        assertNull(host.server.getRoom("roomB").innerData.get(KEY_BA));

        bobInvites(host, "s3", 30, "join?");
        invites.next();
        // Acceptance writes the same PKInfo JSON into both rooms' inner data under roomB_roomA,
        // with room A as the invitee.
        ok(r -> me.responseJoinOtherRoom("roomB", "bob", true, true, "", r));
        InviteAnswerMessage agreed = (InviteAnswerMessage) take(bob, "RCRTC:InviteAnswer").getContent();
        assertEquals(1, agreed.getAnswerCode());
        assertEquals("roomA", agreed.getPKInfo().getInviteeRoomId());
        assertEquals(agreed.getPKInfo().getJSON(), host.server.getRoom("roomB").innerData.get(KEY_BA));
        assertEquals(agreed.getPKInfo().getJSON(), host.server.getRoom("roomA").innerData.get(KEY_BA));

        InviteSignals.secondMs = 10;
        // A timeout of 1 with 10 ms seconds expires about 10 ms later.
        bobInvites(host, "s4", 1, "again?");
        invites.next();
        take(bob, "RCRTC:InviteTimeout");
        MultiRoomManager rooms = host.engine.mInRoomState.getMultiRoomManager();
        // Waits for the received invitation to be dropped, so answering it afterwards yields
        // RESPONDING_INVITATION_DOES_NOT_EXIST.
        RtcHost.await(() -> rooms.getInviteNotifyMessageElement().get("bob") == null ? true : null);
        RtcHost.Result<Object> late = new RtcHost.Result<>();
        me.responseJoinOtherRoom("roomB", "bob", true, true, "", late);
        assertEquals(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST, late.code());

        // Ending the accepted session s3 must report finish with room B and the member, and remove
        // the link key from room A.
        bobSignal(host, "rtcEndInvite", RcRtcPbLiveHangup.RCRTCPBLiveHangup.newBuilder().setOtherRoomId("roomA")
                .setInviteSessionId("s3").addKey(KEY_BA).setContent(new JSONObject().put("inviteeRoomId", "roomB")
                        .put("inviterRoomId", "roomA").put("userId", "bob").toString())
                .build());
        assertEquals("finish:roomB:bob", invites.next());
        assertFalse(host.server.getRoom("roomA").innerData.containsKey(KEY_BA));
    }
}
