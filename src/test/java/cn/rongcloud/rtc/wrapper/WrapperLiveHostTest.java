/*
 * Checks that a live broadcaster's mix settings made through RTCRoomWrapper reach the server-side
 * Live.Room held by RtcHost. Alice joins as broadcaster and publishes; each mix setter then
 * returns OK, fires its callback, and changes live.config or a field of the room. The test reads
 * those changes straight from the server objects. CDN push URLs are added and removed the same
 * way, and once the room is left mix calls fail again.
 */
package cn.rongcloud.rtc.wrapper;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWErrorCode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWLiveMixLayoutMode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWLiveMixRenderMode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWVideoFps;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCRoomWrapper;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWCustomLayout;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWAudioSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWVideoSetup;

import java.util.Collections;
import java.util.List;

import mediaserver.Live;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperLiveHostTest {
    static final int OK = RCRTCIWErrorCode.SUCCESS.getCode();

    @Test
    public void hostPublishesSetsTheMixAndPushesToCdn() throws Exception {
        RtcHost host = new RtcHost("alice");
        IWEvents iw = new IWEvents();
        RTCRoomWrapper room = new RTCRoomWrapper(iw, new RCRTCIWAudioSetup(), new RCRTCIWVideoSetup(false));
        assertEquals(OK, room.joinRoom("live1",
                new RCRTCIWRoomSetup(RCRTCIWRole.LIVE_BROADCASTER, RCRTCIWMediaType.AUDIO_VIDEO)));
        iw.await("onRoomJoined 0");
        // Joined but not yet publishing, mix settings are refused with ENGINE_DESTROYED rather
        // than a not-in-room code.
        assertEquals(RCRTCIWErrorCode.ENGINE_DESTROYED.getCode(), room.setMixedAudioBitrate(64));

        assertEquals(OK, room.publish(RCRTCIWMediaType.AUDIO_VIDEO));
        iw.await("onPublished AUDIO_VIDEO 0");
        Live.Room live = host.media.live.getRoom("live1");
        // Publishing AUDIO_VIDEO leaves two entries in the room's mixed list.
        assertEquals(2, live.mixed.size());

        assertEquals(OK, room.setMixLayoutMode(RCRTCIWLiveMixLayoutMode.ADAPTIVE));
        iw.await("onLiveMixLayoutModeSet 0");
        // ADAPTIVE layout shows up as mode 3 in the mix config.
        assertEquals(3, live.config.getInt("mode"));
        assertEquals(OK, room.setMixRenderMode(RCRTCIWLiveMixRenderMode.WHOLE));
        iw.await("onLiveMixRenderModeSet 0");
        // WHOLE render mode is written as renderMode 2 under output.video.exparams.
        assertEquals(2, video(live).getJSONObject("exparams").getInt("renderMode"));
        assertEquals(OK, room.setMixedAudioBitrate(64));
        iw.await("onLiveMixAudioBitrateSet 0");
        assertEquals(64, live.config.getJSONObject("output").getJSONObject("audio").getInt("bitrate"));
        assertEquals(OK, room.setMixedVideoBitrate(900, true));
        iw.await("onLiveMixVideoBitrateSet true 0");
        // With the second argument true, the bitrate goes to the "tiny" entry of the video output.
        assertEquals(900, video(live).getJSONObject("tiny").getInt("bitrate"));
        assertEquals(OK, room.setMixedVideoFps(RCRTCIWVideoFps.FPS_24, false));
        iw.await("onLiveMixVideoFpsSet false 0");
        // The fps with the false flag goes to the room's own fps field.
        assertEquals(24, live.fps);
        assertEquals(OK, room.setMixedVideoResolution(720, 1280, false));
        iw.await("onLiveMixVideoResolutionSet false 0");
        assertEquals(720, live.width);
        // A resolution change leaves the layout mode at 3; only custom layouts change it.
        assertEquals(3, live.config.getInt("mode"));

        assertEquals(OK, room.setMixedCustomLayouts(Collections.singletonList(
                new RCRTCIWCustomLayout(RCRTCIWStreamType.NORMAL, "alice", null, 0, 0, 360, 640))));
        iw.await("onLiveMixCustomLayoutsSet 0");
        // Setting custom layouts switches the mode to 1.
        assertEquals(1, live.config.getInt("mode"));
        // The layout names only the user "alice"; the config holds the stream id formed from the
        // user id and "_RongCloudRTC".
        assertEquals("alice_RongCloudRTC", live.config.getJSONObject("input").getJSONArray("video")
                .getJSONObject(0).getString("streamId"));
        assertEquals(OK, room.setMixedCustomAudios(List.of("alice", "nobody")));
        iw.await("onLiveMixCustomAudiosSet 0");
        // "nobody" is not in the room, so only alice's audio ends up in the input list.
        assertEquals(1, live.config.getJSONObject("input").getJSONArray("audio").length());

        assertEquals(OK, room.addLiveCdn("rtmp://127.0.0.1/a"));
        iw.await("onLiveCdnAdded rtmp://127.0.0.1/a 0");
        // The push URL is stored exactly as given.
        assertEquals(List.of("rtmp://127.0.0.1/a"), live.pushUrls);
        assertEquals(OK, room.removeLiveCdn("rtmp://127.0.0.1/a"));
        iw.await("onLiveCdnRemoved rtmp://127.0.0.1/a 0");
        assertEquals(0, live.pushUrls.size());

        assertEquals(OK, room.unpublish(RCRTCIWMediaType.AUDIO_VIDEO));
        iw.await("onUnpublished AUDIO_VIDEO 0");
        assertEquals(OK, room.leaveRoom());
        iw.await("onRoomLeft 0");
        // After leaving, CDN calls fail with ENGINE_DESTROYED, as before the join.
        assertEquals(RCRTCIWErrorCode.ENGINE_DESTROYED.getCode(), room.addLiveCdn("rtmp://127.0.0.1/a"));
        host.close();
    }

    /**
     * Returns the output.video object of the room's mix config; it throws if either key is
     * missing.
     */
    static JSONObject video(Live.Room live) throws Exception {
        return live.config.getJSONObject("output").getJSONObject("video");
    }
}
