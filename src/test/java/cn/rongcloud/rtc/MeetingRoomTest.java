/*
 * Tests the engine's room lifecycle. After init the engine is idle and has default audio and video
 * streams. Joining sees bob as a remote user, and the join reaches bob as a USER_STATE message.
 * Leaving removes alice from the server's member list and tells bob she LEFT, and closing releases
 * the default streams. A second test checks that joining before init and joining with an invalid
 * room id are refused with distinct error codes.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.ImServer;
import io.rong.imlib.model.Message;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingRoomTest {

    @Test
    public void initJoinLeaveUnInit() throws Exception {
        RtcHost host = new RtcHost("alice");
        assertEquals("IdleState", host.engine.getCurrentState().getName());
        assertNotNull(host.engine.getDefaultAudioStream());
        assertNotNull(host.engine.getDefaultVideoStream());
        // Bob joins first, so alice finds him as a remote user and the server lists the members as
        // bob, then alice.
        ImServer.Member bob = host.remoteJoin("room1", "bob");

        RCRTCRoom room = host.join("room1");
        assertEquals("room1", room.getRoomId());
        assertEquals("alice", room.getLocalUser().getUserId());
        assertEquals("bob", room.getRemoteUsers().get(0).getUserId());
        assertTrue(host.engine.isInRoom());
        assertEquals(Arrays.asList("bob", "alice"), host.server.getMembers("room1"));
        Message joined = bob.takeMessage(io.rong.imlib.RoomServer.USER_STATE, RtcHost.TIMEOUT);
        assertTrue(joined.getContent().toString().contains("alice"));

        host.leave();
        assertFalse(host.engine.isInRoom());
        assertNull(host.engine.getRoom());
        assertEquals(Arrays.asList("bob"), host.server.getMembers("room1"));
        assertTrue(bob.takeMessage(io.rong.imlib.RoomServer.USER_STATE, RtcHost.TIMEOUT).getContent().toString()
                .contains("LEFT"));

        host.close();
        // close() releases the default streams, so the engine no longer returns them.
        assertNull(host.engine.getDefaultAudioStream());
    }

    @Test
    public void joinRefusedRoomIdOrBeforeInit() {
        // Passing null leaves the engine uninitialised until host.init() below, as the
        // ILLEGALSTATE result shows.
        RtcHost host = new RtcHost("alice", null);
        RtcHost.Result<RCRTCRoom> early = new RtcHost.Result<>();
        host.engine.joinRoom("room1", early);
        assertEquals(RTCErrorCode.ILLEGALSTATE, early.code());

        host.init();
        RtcHost.Result<RCRTCRoom> bad = new RtcHost.Result<>();
        // The space and "!" make this id invalid, so the join is rejected with a parameter error
        // instead of reaching the server.
        host.engine.joinRoom("room 1!", bad);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, bad.code());
        host.close();
    }
}
