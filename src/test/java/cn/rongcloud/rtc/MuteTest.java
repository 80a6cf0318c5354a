package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;

import io.rong.imlib.ImServer;
import io.rong.imlib.model.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {

    @Test
    public void muteLocalAndRemoteStreamsAndChangeVideoSize() throws Exception {
        RtcHost host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("room1", "bob");
        RCRTCRoom room = host.join("room1");
        SubscribeTest.Events events = new SubscribeTest.Events();
        room.registerRoomListener(events);
        RtcHost.Result<Object> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultStreams(published);
        published.get();

        host.engine.getDefaultAudioStream().mute(true);
        assertEquals("0:0", state(bob.takeMessage("RCRTC:ModifyResource", RtcHost.TIMEOUT)));
        host.engine.getDefaultVideoStream().mute(true);
        assertEquals("1:0", state(bob.takeMessage("RCRTC:ModifyResource", RtcHost.TIMEOUT)));
        host.engine.getDefaultAudioStream().mute(false);
        assertEquals("0:1", state(bob.takeMessage("RCRTC:ModifyResource", RtcHost.TIMEOUT)));

        host.remotePublish("room1", "bob", "RongCloudRTC", false, "audio", "video");
        RtcHost.await(() -> events.published.size() == 2 ? true : null);
        host.remoteMute("room1", "bob", "RongCloudRTC", true);
        RtcHost.await(() -> events.mutes.size() >= 2 ? true : null);
        assertEquals(new TreeSet<>(Arrays.asList("audio:true", "video:true")), new TreeSet<>(events.mutes));

        RCRTCInputStream audio = room.getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
        RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
        room.getLocalUser().subscribeStreams(Collections.singletonList(audio), subscribed);
        subscribed.get();
        RtcHost.await(() -> SubscribeTest.trackId(audio));
        audio.mute(true);
        assertFalse(((RCStreamImpl) audio).getTrack().enabled());

        host.engine.getDefaultVideoStream().setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_720_1280).build());
        JSONObject info = RtcHost.await(() -> host.media.calls("/server/resolution/change").isEmpty() ? null
                : host.media.calls("/server/resolution/change").get(0).json().getJSONObject("resolutionInfo"));
        assertEquals("720X1280", info.getJSONArray("alice_RongCloudRTC").getJSONObject(0).getString("resolution"));
        host.close();
    }

    /** "mediaType:state" of the one resource a modify message lists. */
    private static String state(Message message) throws Exception {
        JSONObject uri = new JSONObject(new String(message.getContent().encode(), "UTF-8"))
                .getJSONArray("uris").getJSONObject(0);
        return uri.getInt("mediaType") + ":" + uri.getInt("state");
    }
}
