/*
 * Tests a live room as seen by an audience member: joining, following remote changes, subscribing
 * streams over the media server, playing the CDN stream and leaving. Recorder turns room callbacks
 * into strings on the events queue, and next waits for the following one, so each remote action is
 * checked against the event it must cause. Each test builds its own RtcHost, sets up the remote
 * members before the local join, and then closes the host.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.media.player.api.RCPlayerEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mediaserver.Live;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveAudienceTest {
    /**
     * Shared by Recorder and next; JUnit makes a fresh instance per test, so events never carry
     * over between tests.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * A viewer joins (room built from the key-values), follows a key-value change, subscribes the
     * mixed stream and an anchor's streams over the media server and plays the CDN stream, then
     * unsubscribes and leaves.
     */
    @Test
    public void watchLiveRoom() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("live1", "bob");
        host.remoteGoLive("live1", "bob", true);

        RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.AUDIENCE);
        // Joining as audience puts the engine in AudienceState rather than InRoomState.
        assertEquals("AudienceState", host.engine.getCurrentState().getName());
        RCRTCRemoteUser bob = room.getRemoteUser("bob");
        // The anchor shows two streams and the room two live streams, the first of them having the
        // room id plus _RongCloudRTC as its stream id.
        assertEquals(2, bob.getStreams().size());
        assertEquals(2, room.getLiveStreams().size());
        assertEquals("live1_RongCloudRTC", room.getLiveStreams().get(0).getStreamId());
        RCRTCCDNInputStream cdn = room.getCDNStream();
        assertNotNull(cdn);
        room.registerRoomListener(new Recorder());

        host.remoteJoin("live1", "carol");
        assertEquals("joined:carol", next());
        // The newcomer's published audio resource arrives as one stream.
        host.remotePublish("live1", "carol", "RongCloudRTC", false, "audio");
        assertEquals("published:carol:1", next());

        List<RCRTCInputStream> streams = new ArrayList<>(room.getLiveStreams());
        streams.addAll(bob.getStreams());
        RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
        room.getLocalUser().subscribeStreams(streams, subscribed);
        subscribed.get();
        // Two live streams plus the anchor's two give four entries in a single subscribe request.
        JSONArray list = host.media.calls("/broadcast/subscribe").get(0).json().getJSONArray("subscribeList");
        assertEquals(4, list.length());
        for (RCRTCInputStream stream : streams) {
            assertEquals(RCRTCSubscribeState.SUBSCRIBED, ((RCInputStreamImpl) stream).getSubscribeState());
            // await returns only once the stream has a track, so every subscribed stream must end
            // up with one.
            RtcHost.await(() -> ((RCStreamImpl) stream).getTrack());
        }

        RtcHost.Result<Object> playing = new RtcHost.Result<>();
        // The CDN stream is played by the engine's player rather than subscribed over the media
        // server; its url is the media server's pull address for the room, and its content names
        // the mixed stream.
        room.getLocalUser().subscribeStream(cdn, playing);
        playing.get();
        RCPlayerEngine player = (RCPlayerEngine) host.engine.mPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.getUrl().startsWith(host.media.getUrl() + "/cdn/pull?roomId=live1"));
        assertTrue(player.getContent().contains("live1_RongCloudRTC"));

        // Unsubscribing all five at once stops the player and sends a second subscribe request
        // with no subscribeList.
        streams.add(cdn);
        RtcHost.Result<Object> unsubscribed = new RtcHost.Result<>();
        room.getLocalUser().unsubscribeStreams(streams, unsubscribed);
        unsubscribed.get();
        assertFalse(player.isPlaying());
        assertNull(host.media.calls("/broadcast/subscribe").get(1).json().optJSONArray("subscribeList"));

        host.leave();
        // Leaving completes asynchronously, so the test waits for exactly one broadcast exit call
        // and an empty viewer set.
        RtcHost.await(() -> host.media.calls("/broadcast/exit").size() == 1 ? true : null);
        RtcHost.await(() -> host.server.getRoom("live1").viewers.isEmpty() ? true : null);
        host.close();
    }

    /** Unmuting a pull_safe CDN stream plays the fresh address fetched for it. */
    @Test
    public void unmutePullSafeCdnPlaysFreshAddress() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("live1", "bob");
        host.remoteGoLive("live1", "bob", true);
        Map<String, String> bob = host.server.getRoom("live1").members.get("bob");
        // Sets pull_safe in the anchor's cdn_uris before joining, so the CDN stream is built with
        // it set.
        bob.put("cdn_uris", bob.get("cdn_uris").replace("\"pull_safe\":false", "\"pull_safe\":true"));
        RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.AUDIENCE);
        RCRTCCDNInputStream cdn = room.getCDNStream();
        RtcHost.Result<Object> playing = new RtcHost.Result<>();
        room.getLocalUser().subscribeStream(cdn, playing);
        playing.get();
        RCPlayerEngine player = (RCPlayerEngine) host.engine.mPlayer;
        String first = player.getUrl();

        Live.Room live = host.media.live.getRoom("live1");
        // Changes the live room's size after the first play; the unmute must fetch a fresh address
        // carrying 1280x720, so reusing the first url fails the check.
        live.width = 1280;
        live.height = 720;
        RtcHost.Result<Object> muted = new RtcHost.Result<>();
        cdn.mute(true, muted);
        muted.get();
        RtcHost.Result<Object> unmuted = new RtcHost.Result<>();
        cdn.mute(false, unmuted);
        unmuted.get();
        // On failure, the message shows both the first and the current url.
        assertTrue(first + " -> " + player.getUrl(), player.getUrl().contains("w=1280&h=720"));
        assertTrue(player.isPlaying());
        host.close();
    }

    /** The mixed stream reaches the viewer when another anchor's entry (no mix) comes first in the update. */
    @Test
    public void liveStreamsFromTheAnchorWithTheMix() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("live1", "dave");
        host.remotePublish("live1", "dave", "RongCloudRTC", false, "audio");
        // Only an anchor without a mix has published, so there are no live streams yet.
        RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.AUDIENCE);
        assertTrue(room.getLiveStreams().isEmpty());

        host.remoteJoin("live1", "bob");
        host.remoteGoLive("live1", "bob", false);
        // Waits for the update that adds the second anchor; both live streams must appear even
        // though the first entry carries no mix.
        RtcHost.await(() -> room.getLiveStreams().size() == 2 ? true : null);
        host.close();
    }

    private String next() {
        return RtcHost.await(events::poll);
    }

    private class Recorder extends RtcHost.RoomEvents {
        @Override
        public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            events.add("published:" + remoteUser.getUserId() + ":" + streams.size());
        }

        @Override
        public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            events.add("unpublished:" + remoteUser.getUserId() + ":" + streams.size());
        }

        @Override
        public void onUserJoined(RCRTCRemoteUser remoteUser) {
            events.add("joined:" + remoteUser.getUserId());
        }

        @Override
        public void onUserLeft(RCRTCRemoteUser remoteUser) {
            events.add("left:" + remoteUser.getUserId());
        }

    }
}
