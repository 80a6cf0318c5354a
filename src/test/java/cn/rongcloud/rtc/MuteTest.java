/*
 * Tests muting and video size changes. Carol is a remote member whose received messages relay()
 * feeds back into the room as carol's own, so alice's SDK holds a copy of her own streams under
 * carol; sameStates checks that this copy follows each mute. Bob's remote publishes and mute then
 * reach the room listener as events. Muting a subscribed remote stream disables its track.
 * Changing the default video resolution sends a /server/resolution/change call to the media
 * server. A second test checks that a refused resolution change reaches its callback as a failure.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.engine.InRoomState;

import io.rong.imlib.ImServer;
import io.rong.imlib.model.Message;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {

    @Test
    public void muteLocalAndRemoteStreamsAndChangeVideoSize() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("room1", "bob");
        ImServer.Member carol = host.remoteJoin("room1", "carol");
        RCRTCRoom room = host.join("room1");
        SubscribeTest.Events events = new SubscribeTest.Events();
        room.registerRoomListener(events);
        RtcHost.Result<Object> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultStreams(published);
        published.get();
        // Both publish messages are relayed first, so carol's copy of alice's streams exists
        // before sameStates looks for it.
        relay(carol, "RCRTC:TotalContentResources", "RCRTC:PublishResource");
        sameStates(host, room);

        host.engine.getDefaultAudioStream().mute(true);
        // Each mute sends one ModifyResource listing the changed resource as mediaType:state, 0
        // being audio as in PublishTest. Muting audio gives "0:0", muting video gives "1:0", and
        // unmuting audio gives "0:1".
        assertEquals("0:0", state(relay(carol, "RCRTC:TotalContentResources", "RCRTC:ModifyResource")));
        sameStates(host, room);
        host.engine.getDefaultVideoStream().mute(true);
        assertEquals("1:0", state(relay(carol, "RCRTC:TotalContentResources", "RCRTC:ModifyResource")));
        sameStates(host, room);
        host.engine.getDefaultAudioStream().mute(false);
        assertEquals("0:1", state(relay(carol, "RCRTC:TotalContentResources", "RCRTC:ModifyResource")));
        sameStates(host, room);
        // The listener hears the mute changes relayed from carol's copy, and the expected list
        // pins both their number and their order.
        RtcHost.await(() -> events.mutes.size() >= 5 ? true : null);
        assertEquals(Arrays.asList("audio:true", "audio:true", "video:true", "audio:false", "audio:false"), events.mutes);

        // Cleared so that only bob's mute events are counted next; published is not cleared, so
        // its count also includes the earlier relayed publishes.
        events.mutes.clear();
        host.remotePublish("room1", "bob", "RongCloudRTC", false, "audio", "video");
        host.remotePublish("room1", "bob", "screen", false, "video");
        RtcHost.await(() -> events.published.size() == 5 ? true : null);
        // The mute is applied by tag, and the expected events show both audio and video of bob's
        // RongCloudRTC reported muted.
        host.remoteMute("room1", "bob", "RongCloudRTC", true);
        RtcHost.await(() -> events.mutes.size() >= 4 ? true : null);
        assertEquals(Arrays.asList("audio:true", "video:true", "audio:true", "video:true"), events.mutes);

        RCRTCInputStream audio = room.getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
        RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
        room.getLocalUser().subscribeStreams(Collections.singletonList(audio), subscribed);
        subscribed.get();
        RtcHost.await(() -> SubscribeTest.trackId(audio));
        // Muting a subscribed remote stream shows up locally as a disabled track.
        audio.mute(true);
        assertFalse(((RCStreamImpl) audio).getTrack().enabled());

        host.engine.getDefaultVideoStream().setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_720_1280).build());
        // The lambda returns null until the server has logged the call, so await keeps polling;
        // the result is the call's resolutionInfo, keyed by stream id.
        JSONObject info = RtcHost.await(() -> host.media.calls("/server/resolution/change").isEmpty() ? null
                : host.media.calls("/server/resolution/change").get(0).json().getJSONObject("resolutionInfo"));
        // 720_1280 is sent as the string "720X1280" for alice's default stream.
        assertEquals("720X1280", info.getJSONArray("alice_RongCloudRTC").getJSONObject(0).getString("resolution"));
        host.close();
    }

    /** A video size renegotiation the media server refuses reaches its callback as a failure. */
    @Test
    public void failedVideoSizeChangeIsAFailure() throws Exception {
        RtcHost host = new RtcHost("alice");
        RCRTCRoom room = host.join("room1");
        RtcHost.Result<Object> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultStreams(published);
        published.get();
        // A null handler makes the media server fail the resolution change.
        host.media.handle("/server/resolution/change", null);
        RtcHost.Result<Object> changed = new RtcHost.Result<>();
        ((InRoomState) host.engine.getCurrentState()).exchangeVideoSize(changed);
        // code() collects the failure reported to the callback.
        changed.code();
        host.close();
    }

    /**
     * Carol is a client of this SDK too: alice's SDK gets, as carol's, the messages carol got from alice; returns
     * the last.
     */
    private static Message relay(ImServer.Member carol, String... names) throws Exception {
        // With no names given this stays null and is returned as is.
        Message message = null;
        for (String name : names) {
            message = carol.takeMessage(name, RtcHost.TIMEOUT);
            // The encoded content is delivered back into room1 with carol as sender, so alice's
            // SDK handles it as carol's own message.
            ImServer.get().deliverToRoom("room1", "carol", name, message.getContent().encode(), "carol");
        }
        return message;
    }

    /** Carol's view of alice's audio and video has alice's states. */
    private static void sameStates(RtcHost host, RCRTCRoom room) {
        for (RCStreamImpl mine : Arrays.asList((RCStreamImpl) host.engine.getDefaultAudioStream(),
                (RCStreamImpl) host.engine.getDefaultVideoStream())) {
            // Carol's copy may lag behind, so the check polls until the stream exists with the
            // same resource state as alice's.
            RtcHost.await(() -> {
                RCRTCInputStream theirs = room.getRemoteUser("carol").getStream(mine.getTag(), mine.getMediaType());
                return theirs != null && theirs.getResourceState() == mine.getResourceState() ? true : null;
            });
        }
    }

    /** "mediaType:state" of the one resource a modify message lists. */
    private static String state(Message message) throws Exception {
        // The content's encoded bytes are decoded as UTF-8 JSON, and only the first entry of
        // "uris" is read.
        JSONObject uri = new JSONObject(new String(message.getContent().encode(), "UTF-8"))
                .getJSONArray("uris").getJSONObject(0);
        return uri.getInt("mediaType") + ":" + uri.getInt("state");
    }
}
