/*
 * Checks that losing the ping of a second joined room releases only that room. With a 100 ms ping
 * interval, alice joins roomA and then roomB as an other room, and the server drops her from
 * roomB. The test expects a kick reported as roomA with IM_DISCONNECTED, no roomB entry left, and
 * the engine still in a room.
 */
package cn.rongcloud.rtc.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherRoomPingLossTest {

    @Test
    public void lostPingOfTheOtherRoomDropsItAndReportsAKick() throws Exception {
        // A static field, so the 100 ms interval stays set for later tests in the same JVM.
        RTCPingManager.sPingIntervalMs = 100;
        RtcHost host = new RtcHost("alice");
        AtomicReference<String> kicked = new AtomicReference<>();
        host.engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason reason) {
                kicked.set(roomId + ":" + reason);
            }
        });
        try {
            host.remoteJoin("roomB", "bob");
            host.join("roomA");
            RtcHost.Result<RCRTCOtherRoom> joined = new RtcHost.Result<>();
            host.engine.joinOtherRoom("roomB", joined);
            joined.get();
            // Removes alice from roomB on the server side, the condition the ping has to detect.
            host.server.leave("roomB", "alice", "OFFLINE");

            // The listener stores roomId and reason joined by a colon, so the expected value names
            // roomA and IM_DISCONNECTED.
            assertEquals("roomA:IM_DISCONNECTED", RtcHost.await(kicked::get));
            // No entry for roomB in the room map means the other room was released.
            assertNull(host.engine.mInRoomState.getMultiRoomManager().getBaseRoomElemet().get("roomB"));
            // The main room stays joined after the other room is dropped.
            assertTrue(host.engine.isInRoom());
        } finally {
            host.engine.unregisterEventListener();
            host.close();
        }
    }
}
