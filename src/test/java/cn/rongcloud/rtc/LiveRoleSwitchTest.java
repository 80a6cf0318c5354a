/*
 * Tests switching the local user in a live room from broadcaster to audience and back, and hearing
 * a remote member's switch. After each switch it checks the engine state, the media server exit
 * call, the viewer list and the user-state message the remote member receives. SwitchResult and
 * LiveInfoResult adapt the role callbacks into waiting calls that turn a kick or a failure into an
 * error. userState reads the member's messages until one names the wanted user with a role.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom;

import io.rong.imlib.ImServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveRoleSwitchTest {
    /**
     * Filled by the listener registered late in the test and polled to see the remote member's
     * switch.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Broadcaster → audience (media server quit, identity change 1, key-values) and back (live
     * quit, identity change 2, users rebuilt, publish); the other members hear of each switch, and
     * the local user hears of a remote member's switch.
     */
    @Test
    public void switchToAudienceAndBack() throws Exception {
        RtcHost host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("live1", "bob");
        host.remoteGoLive("live1", "bob", false);
        RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.BROADCASTER);
        RtcHost.Result<RCRTCLiveInfo> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultLiveStreams(published);
        published.get();

        SwitchResult toAudience = new SwitchResult();
        room.getLocalUser().switchToAudience(toAudience);
        toAudience.get();
        // To audience: AudienceState, one /exit call, the local user in the viewer set, and the
        // member told LEFT with role 1.
        assertEquals("AudienceState", host.engine.getCurrentState().getName());
        assertEquals(1, host.media.calls("/exit").size());
        assertTrue(host.server.getRoom("live1").viewers.contains("alice"));
        assertEquals("LEFT:1", userState(bob, "alice"));
        // The remote anchor's two streams and the two live streams stay visible from the audience
        // side.
        assertEquals(2, room.getRemoteUser("bob").getStreams().size());
        assertEquals(2, room.getLiveStreams().size());

        LiveInfoResult toBroadcaster = new LiveInfoResult();
        // Switching back publishes the default audio and video streams and returns live info whose
        // url is the server's live url.
        List<RCRTCOutputStream> streams = new ArrayList<>(Arrays.asList(
                room.getLocalUser().getDefaultAudioStream(), room.getLocalUser().getDefaultVideoStream()));
        room.getLocalUser().switchToBroadcaster(streams, toBroadcaster);
        RCRTCLiveInfo info = toBroadcaster.get();
        assertEquals(host.media.live.liveUrl("live1"), info.getLiveUrl());
        assertEquals("InRoomState", host.engine.getCurrentState().getName());
        // Back as broadcaster: one /broadcast/exit call, the local user out of the viewer set, and
        // the member told JOIN with role 2.
        assertEquals(1, host.media.calls("/broadcast/exit").size());
        assertFalse(host.server.getRoom("live1").viewers.contains("alice"));
        assertEquals("JOIN:2", userState(bob, "alice"));
        assertNotNull(room.getRemoteUser("bob"));
        assertFalse(host.media.getResources("live1", "alice").isEmpty());

        room.registerRoomListener(new RtcHost.RoomEvents() {
            @Override
            public void onSwitchRole(String userId, RCRTCLiveRole role) {
                events.add(userId + ":" + role);
            }

        });
        // Injects the member's identity change of type 1, which the listener must report as
        // AUDIENCE.
        host.server.onSignal("bob", "live1", "rtcIdentityChange", true, RcRtcPbJoinRoom.RCRTCPBJoinRequest.newBuilder()
                .setRoomType(2).setIdentitychangeType(1).build().toByteArray(), null);
        assertEquals("bob:AUDIENCE", RtcHost.await(events::poll));
        host.close();
    }

    /** The state and role of the user in the next user-state message the member gets. */
    private static String userState(ImServer.Member member, String userId) throws Exception {
        // Skips messages about other users or without a role; returns null when none arrives
        // within the timeout.
        io.rong.imlib.model.Message message = member.takeMessage("RCRTC:RoomUserState", RtcHost.TIMEOUT);
        while (message != null) {
            JSONObject user = new JSONObject(new String(message.getContent().encode(), "UTF-8"))
                    .getJSONArray("users").getJSONObject(0);
            if (userId.equals(user.getString("userId")) && user.has("role")) {
                return user.getString("state") + ":" + user.getInt("role");
            }
            message = member.takeMessage("RCRTC:RoomUserState", RtcHost.TIMEOUT);
        }
        return null;
    }

    static class SwitchResult extends RtcHost.Result<Object> implements IRCRTCSwitchRoleCallback {
        @Override
        public void onKicked() {
            // A kick during a switch becomes ILLEGALSTATE, so the waiting test sees an error.
            onFailed(RTCErrorCode.ILLEGALSTATE);
        }
    }

    static class LiveInfoResult extends IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> {
        /**
         * Written by callback threads and read inside the await loop, hence volatile.
         */
        volatile RCRTCLiveInfo info;
        volatile String error;

        @Override
        public void onSuccess(RCRTCLiveInfo data) {
            info = data;
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            error = "failed: " + errorCode;
        }

        @Override
        public void onKicked() {
            error = "kicked";
        }

        RCRTCLiveInfo get() {
            // Throws the first error seen; otherwise returns null until info is set, which await
            // treats as not ready yet.
            return RtcHost.await(() -> {
                if (error != null) {
                    throw new AssertionError(error);
                }
                return info;
            });
        }
    }
}
