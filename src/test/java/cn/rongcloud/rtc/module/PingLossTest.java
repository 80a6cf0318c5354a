/*
 * Two tests of a lost ping with a 100 ms ping interval. With the default config, a member removed
 * on the server rejoins, sees bob who joined meanwhile, and announces its resources to him again.
 * With enableAutoReconnect(false), the engine reports an IM_DISCONNECTED kick, leaves the room,
 * and the member does not come back on the server.
 */
package cn.rongcloud.rtc.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import io.rong.imlib.ImServer;
import io.rong.imlib.RoomServer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingLossTest {

    @Test
    public void lostPingRejoinsTheRoomAndAnnouncesTheResourcesAgain() throws Exception {
        // Static, so the short interval keeps applying to the following tests in the same JVM.
        RTCPingManager.sPingIntervalMs = 100;
        RtcHost host = new RtcHost("pinger");
        try {
            RCRTCRoom room = host.join("room1");
            RtcHost.Result<Object> published = new RtcHost.Result<>();
            room.getLocalUser().publishDefaultStreams(published);
            published.get();
            // the server drops the member; bob joins while it is gone
            host.server.leave("room1", "pinger", "OFFLINE");
            ImServer.Member bob = host.remoteJoin("room1", "bob");

            // Polls until the server lists the pinger again, the sign it rejoined.
            RtcHost.await(() -> host.server.getMembers("room1").contains("pinger") ? true : null);
            // Arrays.asList equality includes order: exactly bob, then pinger.
            assertEquals(Arrays.asList("bob", "pinger"), host.server.getMembers("room1"));
            // After the rejoin the room must list bob, and only bob, as a remote user.
            RtcHost.await(() -> host.engine.getRoom().getRemoteUsers().size() == 1 ? true : null);
            assertEquals("bob", host.engine.getRoom().getRemoteUsers().get(0).getUserId());
            // bob joined only after the drop, so the resources message he must receive comes from
            // the rejoined member.
            assertNotNull(bob.takeMessage(RoomServer.TOTAL_RESOURCES, RtcHost.TIMEOUT));
            assertTrue(host.engine.isInRoom());
        } finally {
            host.close();
        }
    }

    @Test
    public void lostPingWithoutAutoReconnectReleasesTheRoomWithAKick() throws Exception {
        RTCPingManager.sPingIntervalMs = 100;
        // Auto reconnect off: the lost ping should end in a kick instead of a rejoin.
        RtcHost host = new RtcHost("pinger", RCRTCConfig.Builder.create().enableAutoReconnect(false).build());
        final AtomicReference<RCRTCParamsType.RCRTCKickedReason> kicked = new AtomicReference<>();
        host.engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason reason) {
                kicked.set(reason);
            }
        });
        try {
            host.join("room1");
            host.server.leave("room1", "pinger", "OFFLINE");

            // await returns the reason once the listener has stored it.
            assertEquals(RCRTCParamsType.RCRTCKickedReason.IM_DISCONNECTED, RtcHost.await(kicked::get));
            RtcHost.await(() -> host.engine.isInRoom() ? null : true);
            // The client must not have rejoined on its own after the kick.
            assertFalse(host.server.getMembers("room1").contains("pinger"));
        } finally {
            host.engine.unregisterEventListener();
            host.close();
        }
    }
}
