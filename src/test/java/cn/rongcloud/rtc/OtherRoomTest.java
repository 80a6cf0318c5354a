/*
 * Tests alice, who is in roomA, joining roomB as a second room, either after accepting bob's
 * invite or without one. OtherEvents turns roomB listener callbacks into strings in a blocking
 * queue, so tests can compare them in arrival order. joinRoomB and leaveRoomB wrap the engine
 * calls, block on their callbacks, and check server membership. The tests cover subscribing roomB
 * streams through roomA's local user, the EndInvite message sent only when leaving with notify,
 * and roomB being told of a republished stream while an exchange is held back and a roomA message
 * arrives.
 */
package cn.rongcloud.rtc;

import static cn.rongcloud.rtc.CrossRoomInviteTest.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;

import io.rong.imlib.ImServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alice (room A, the app) joins room B, where bob is a member, as a second room. */
@RunWith(RobolectricTestRunner.class)
public class OtherRoomTest {

    /** Records the other room's events. */
    static class OtherEvents extends IRCRTCOtherRoomEventsListener {
        /**
         * Callbacks run on SDK threads while the test thread polls, hence a thread-safe queue.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * await repeats poll until it returns non-null, so this yields the next event in arrival
         * order or fails on timeout.
         */
        String next() {
            return RtcHost.await(events::poll);
        }

        @Override
        public void onUserJoined(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
            events.add("joined:" + room.getRoomId() + ":" + remoteUser.getUserId());
        }

        @Override
        public void onRemoteUserPublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser,
                List<RCRTCInputStream> streams) {
            events.add("published:" + remoteUser.getUserId() + ":" + streams.size());
        }

        @Override
        public void onVideoTrackAdd(RCRTCOtherRoom room, String userId, String tag) {
            events.add("video:" + userId + ":" + tag);
        }
    }

    private RtcHost host;

    @After
    public void tearDown() {
        // Each test assigns host; closing it here releases the engine even when an assertion
        // fails.
        host.close();
    }

    private RCRTCOtherRoom joinRoomB() {
        RtcHost.Result<RCRTCOtherRoom> joined = new RtcHost.Result<>();
        host.engine.joinOtherRoom("roomB", joined);
        return joined.get();
    }

    private void leaveRoomB(boolean notify) {
        RtcHost.Result<Object> left = new RtcHost.Result<>();
        host.engine.leaveOtherRoom("roomB", notify, left);
        left.get();
        // Whether or not the others are notified, the server must no longer list alice in roomB.
        assertFalse(host.server.getMembers("roomB").contains("alice"));
    }

    @Test
    public void joinsLinkedRoomSubscribesItsStreamsAndLeavesWithNotify() throws Exception {
        host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("roomB", "bob");
        host.remotePublish("roomB", "bob", "RongCloudRTC", false, "audio", "video");
        RCRTCRoom room = host.join("roomA");
        CrossRoomInviteTest.Invites invites = new CrossRoomInviteTest.Invites();
        room.registerRoomListener(invites);
        CrossRoomInviteTest.bobInvites(host, "s1", 30, "");
        // Blocks until roomA's listener has received bob's invite, so the response below answers
        // an invite that exists.
        invites.next();
        RtcHost.Result<Object> agreed = new RtcHost.Result<>();
        room.getLocalUser().responseJoinOtherRoom("roomB", "bob", true, true, "", agreed);
        agreed.get();
        // Taking the answer from bob's queue confirms the acceptance was sent to him.
        take(bob, "RCRTC:InviteAnswer");

        RCRTCOtherRoom other = joinRoomB();
        OtherEvents events = new OtherEvents();
        other.registerOtherRoomEventsListener(events);
        // Bob's audio and video were published before alice joined, so both are listed right after
        // the join.
        List<RCRTCInputStream> streams = other.getRemoteUser("bob").getStreams();
        assertEquals(2, streams.size());

        host.remoteJoin("roomB", "carol");
        // Carol's join after registration reaches the listener with the room id and user id.
        assertEquals("joined:roomB:carol", events.next());
        host.remotePublish("roomB", "carol", "RongCloudRTC", false, "audio");
        assertEquals("published:carol:1", events.next());

        RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
        // RoomB's streams are subscribed through roomA's local user, since that is the user alice
        // publishes and subscribes with.
        room.getLocalUser().subscribeStreams(streams, subscribed);
        subscribed.get();
        // Only a video track yields an onVideoTrackAdd, so bob's audio adds no event to the queue.
        assertEquals("video:bob:RongCloudRTC", events.next());
        RCRTCInputStream video = other.getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.VIDEO);
        RtcHost.await(() -> SubscribeTest.trackId(video));
        // The track id is built as user, tag and media kind joined by underscores.
        assertEquals("bob_RongCloudRTC_video", SubscribeTest.trackId(video));

        leaveRoomB(true);
        EndInviteMessage end = (EndInviteMessage) take(bob, "RCRTC:EndInvite").getContent();
        assertEquals("roomA", new JSONObject(end.getInviteInfo()).getString("inviteeRoomId"));
        assertFalse(host.server.getRoom("roomB").innerData.containsKey("roomB_roomA"));
        // After leaving roomB, the last exchange subscribes to nothing, so roomB's streams are
        // dropped.
        assertEquals(0, SubscribeTest.last(host.media.calls("/exchange")).json()
                .getJSONArray("subscribeList").length());
    }

    @Test
    public void joinsWithoutInviteAndLeavesWithAndWithoutNotify() throws Exception {
        host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("roomB", "bob");
        host.join("roomA");

        assertEquals("bob", joinRoomB().getRemoteUsers().get(0).getUserId());
        leaveRoomB(true);
        EndInviteMessage end = (EndInviteMessage) take(bob, "RCRTC:EndInvite").getContent();
        // Without an invite, the EndInvite info still names alice as the user leaving.
        assertEquals("alice", new JSONObject(end.getInviteInfo()).getString("userId"));

        joinRoomB();
        leaveRoomB(false);
        // Leaving without notify sends no EndInvite, so waiting 500 ms yields null.
        assertNull(bob.takeMessage("RCRTC:EndInvite", 500));
    }

    /**
     * Bob republishes in room B an audio alice subscribed: once it is unsubscribed room B's listener
     * is told, also when a message of room A came in meanwhile.
     */
    @Test
    public void republishedStreamIsAnnouncedToTheOtherRoom() throws Exception {
        host = new RtcHost("alice");
        host.remoteJoin("roomB", "bob");
        host.remotePublish("roomB", "bob", "RongCloudRTC", false, "audio");
        host.remoteJoin("roomA", "carol");
        RCRTCRoom room = host.join("roomA");
        SubscribeTest.Events roomA = new SubscribeTest.Events();
        room.registerRoomListener(roomA);
        RCRTCOtherRoom other = joinRoomB();
        OtherEvents events = new OtherEvents();
        other.registerOtherRoomEventsListener(events);
        RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
        room.getLocalUser().subscribeStreams(other.getRemoteUser("bob").getStreams(), subscribed);
        subscribed.get();

        // Bob republishes the same tag he published before; roomB's listener gets it as a new
        // publish of one stream.
        host.remotePublish("roomB", "bob", "RongCloudRTC", false, "audio");
        assertEquals("published:bob:1", events.next());
        RtcHost.Result<Object> again = new RtcHost.Result<>();
        room.getLocalUser().subscribeStreams(other.getRemoteUser("bob").getStreams(), again);
        again.get();

        MediaServer.Handler exchange = host.media.handler("/exchange");
        CountDownLatch gate = new CountDownLatch(1);
        // Wrapping the saved handler makes the next /exchange block until the latch is released,
        // keeping the SDK's unsubscribe pending.
        host.media.handle("/exchange", call -> {
            gate.await();
            return exchange.handle(call);
        });
        host.remotePublish("roomB", "bob", "RongCloudRTC", false, "audio");
        // Carol's roomA publish arrives while bob's republish in roomB is still waiting on the
        // held exchange.
        host.remotePublish("roomA", "carol", "RongCloudRTC", false, "audio");
        // RoomA's event is delivered even though the exchange is blocked.
        RtcHost.await(() -> roomA.published.size() == 1 ? true : null);
        gate.countDown();
        // Once the exchange goes through, roomB's listener is still told of bob's republish.
        assertEquals("published:bob:1", events.next());
        // Carol's roomA publish was reported exactly once.
        assertEquals(1, roomA.published.size());
    }
}
