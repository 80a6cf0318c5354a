/*
 * Tests the broadcaster side of a live room against the media server state that RtcHost exposes.
 * The first test publishes the default live streams, then drives the returned RCRTCLiveInfo
 * through a custom mix layout, CDN push urls up to their limit, the inner CDN and unpublishing,
 * checking the server's live room after each step. The second makes the server's key-value write
 * block until the room is left, to check that the pending call still ends.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RTCErrorCode;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import mediaserver.Live;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveHostTest {

    /** Host: live streams, mix layout, CDN push list, inner CDN, unpublish. */
    @Test
    public void publishMixAndPushToCdn() throws Exception {
        RtcHost host = new RtcHost("alice");
        RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.BROADCASTER);

        RtcHost.Result<RCRTCLiveInfo> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultLiveStreams(published);
        RCRTCLiveInfo info = published.get();
        // The live url comes from the media server, whose live room then mixes two streams.
        assertEquals(host.media.live.liveUrl("live1"), info.getLiveUrl());
        Live.Room live = host.media.live.getRoom("live1");
        assertEquals(2, live.mixed.size());

        RCRTCMixConfig config = new RCRTCMixConfig();
        // CUSTOM layout: one video placed at 360x640 inside a 720x1280 output at 30 fps, with
        // audio bitrate 64.
        config.setLayoutMode(RCRTCMixConfig.MixLayoutMode.CUSTOM);
        RCRTCMixConfig.MediaConfig media = new RCRTCMixConfig.MediaConfig();
        RCRTCMixConfig.MediaConfig.VideoConfig video = new RCRTCMixConfig.MediaConfig.VideoConfig();
        RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout layout = new RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout();
        layout.setWidth(720);
        layout.setHeight(1280);
        layout.setFps(30);
        video.setVideoLayout(layout);
        media.setVideoConfig(video);
        media.setAudioConfig(new RCRTCMixConfig.MediaConfig.AudioConfig(64));
        config.setMediaConfig(media);
        config.setCustomLayouts(Collections.singletonList(new RCRTCMixConfig.CustomLayoutList.CustomLayout(
                "alice", room.getLocalUser().getDefaultVideoStream(), 0, 0, 360, 640)));
        RtcHost.Result<Object> mixed = new RtcHost.Result<>();
        info.setMixConfig(config, mixed);
        mixed.get();
        // CUSTOM arrives as mode 1, and the bitrate, the local video stream id and the width are
        // copied into the server's config.
        assertEquals(1, live.config.getInt("mode"));
        assertEquals(64, live.config.getJSONObject("output").getJSONObject("audio").getInt("bitrate"));
        assertEquals("alice_RongCloudRTC", live.config.getJSONObject("input").getJSONArray("video")
                .getJSONObject(0).getString("streamId"));
        assertEquals(720, live.width);

        RtcHost.Result<String[]> added = new RtcHost.Result<>();
        info.addPublishStreamUrl("rtmp://cdn.example/a", added);
        assertArrayEquals(new String[]{"rtmp://cdn.example/a"}, added.get());
        assertEquals(Collections.singletonList("rtmp://cdn.example/a"), live.pushUrls);
        // Four more urls, numbered 1 to 4, bring the list to five; the sixth is refused with the
        // limit error and the list stays at five.
        for (int i = 1; i < 5; i++) {
            RtcHost.Result<String[]> more = new RtcHost.Result<>();
            info.addPublishStreamUrl("rtmp://cdn.example/" + i, more);
            more.get();
        }
        RtcHost.Result<String[]> sixth = new RtcHost.Result<>();
        info.addPublishStreamUrl("rtmp://cdn.example/6", sixth);
        assertEquals(RTCErrorCode.RongRTCCodeCDNCountReachToLimit, sixth.code());
        assertEquals(5, live.pushUrls.size());
        RtcHost.Result<String[]> removed = new RtcHost.Result<>();
        info.removePublishStreamUrl("rtmp://cdn.example/a", removed);
        // Removal returns the urls that remain, four here.
        assertEquals(4, removed.get().length);
        assertEquals(4, live.pushUrls.size());

        RtcHost.Result<Object> cdn = new RtcHost.Result<>();
        info.enableInnerCDN(true, cdn);
        cdn.get();
        assertTrue(live.innerCDN);
        // Enabling the inner CDN also writes RC_CDN into the room key-values; its cdn_uris is a
        // JSON string holding an array whose first url is the media server's /cdn address.
        Map<String, String> kv = host.server.kv(host.server.getRoom("live1"));
        JSONObject cdnUri = new JSONArray(new JSONObject(kv.get("RC_CDN")).getString("cdn_uris")).getJSONObject(0);
        assertEquals(host.media.getUrl() + "/cdn", cdnUri.getString("url"));

        RtcHost.Result<Object> unpublished = new RtcHost.Result<>();
        room.getLocalUser().unpublishDefaultLiveStreams(unpublished);
        unpublished.get();
        // Unpublishing frees every media server resource of the local user.
        assertTrue(host.media.getResources("live1", "alice").isEmpty());
        host.close();
    }

    /** The inner CDN's key-value write answered after the room was left still answers the caller. */
    @Test
    public void innerCdnAnsweredAfterLeaving() throws Exception {
        RtcHost host = new RtcHost("alice");
        RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.BROADCASTER);
        RtcHost.Result<RCRTCLiveInfo> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultLiveStreams(published);
        RCRTCLiveInfo info = published.get();
        AtomicBoolean writing = new AtomicBoolean();
        // Sets writing first, then holds the answer for up to 2000 sleeps of 5 ms, about 10 s,
        // until mRoom is cleared, so the write is answered only after leaving.
        host.server.on("userSetData", (userId, roomId, data) -> {
            writing.set(true);
            for (int i = 0; i < 2000 && host.engine.mRoom != null; i++) {
                Thread.sleep(5);
            }
            return new byte[0];
        });
        RtcHost.Result<Object> cdn = new RtcHost.Result<>();
        info.enableInnerCDN(true, cdn);
        // Leaves only once the write is in flight, so its answer comes after the room is gone.
        RtcHost.await(() -> writing.get() ? true : null);
        host.leave();
        // The caller still gets ILLEGALSTATE instead of waiting forever.
        assertEquals(RTCErrorCode.ILLEGALSTATE, cdn.code());
        host.close();
    }
}
