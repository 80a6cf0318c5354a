/*
 * Checks that membership changes made on the room server reach the local user's room listener, and
 * that a server kick ends the local session. Every listener callback pushes a tagged string into
 * one queue, and next() takes one string at a time. Each assertion therefore also fixes the order
 * in which events arrive. After the kick, the test waits for the engine to drop the room and
 * checks which members the server still holds.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomMembersTest {
    /**
     * Callbacks add to this queue and the test thread polls it. The blocking queue makes entries
     * added on callback threads visible to poll.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() {
        // poll returns null while the queue is empty. await treats null as "not yet", so it keeps
        // idling the main looper until an event arrives or TIMEOUT fails the test.
        return RtcHost.await(events::poll);
    }

    @Test
    public void membersJoinLeaveGoOfflineAndServerKicks() throws Exception {
        RtcHost host = new RtcHost("alice");
        // Registered before joining, so the later server kick is already caught by this listener.
        host.engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason reason) {
                events.add("kicked:" + roomId + ":" + reason);
            }
        });
        RCRTCRoom room = host.join("room1");
        room.registerRoomListener(new RtcHost.RoomEvents() {
            @Override
            public void onUserJoined(RCRTCRemoteUser remoteUser) {
                events.add("joined:" + remoteUser.getUserId());
            }

            @Override
            public void onUserLeft(RCRTCRemoteUser remoteUser) {
                events.add("left:" + remoteUser.getUserId());
            }

            @Override
            public void onUserOffline(RCRTCRemoteUser remoteUser) {
                events.add("offline:" + remoteUser.getUserId());
            }
        });

        host.remoteJoin("room1", "bob");
        assertEquals("joined:bob", next());
        host.remoteJoin("room1", "carol");
        assertEquals("joined:carol", next());
        assertEquals(2, room.getRemoteUsers().size());
        // The reason string picks the callback: "LEFT" leads to onUserLeft here, and "OFFLINE" on
        // the next call leads to onUserOffline.
        host.server.leave("room1", "bob", "LEFT");
        assertEquals("left:bob", next());
        host.server.leave("room1", "carol", "OFFLINE");
        assertEquals("offline:carol", next());
        assertNull(room.getRemoteUser("bob"));
        host.remoteJoin("room1", "dave");
        assertEquals("joined:dave", next());

        host.server.kick("room1", "alice");
        assertEquals("kicked:room1:SERVER", next());
        // The engine leaves the room after the kick event, not during it. The test polls until
        // both getRoom() is null and isInRoom() is false, returning null meanwhile so await keeps
        // going.
        RtcHost.await(() -> host.engine.getRoom() == null && !host.engine.isInRoom() ? true : null);
        // Only dave remains on the server: the kick removed alice, and bob and carol left earlier.
        assertEquals(Arrays.asList("dave"), host.server.getMembers("room1"));
        host.close();
    }
}
