/*
 * Checks the life of a remote member's streams as seen by the local user. A stream published
 * before joining is present at join, and later publishes reach the listener. Subscribing sends an
 * /exchange request to the media server and attaches tracks, and switching to the tiny layer swaps
 * the video track. Unsubscribing and remote unpublishing remove tracks. Events collects callbacks
 * in copy-on-write lists, so the test thread can poll them while callback threads add.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    /** Records the remote-stream events of the room. */
    static class Events extends RtcHost.RoomEvents {
        /**
         * Copy-on-write lists allow iteration and size checks on the test thread while callbacks
         * add from another thread.
         */
        final List<RCRTCInputStream> published = new CopyOnWriteArrayList<>();
        final List<RCRTCInputStream> unpublished = new CopyOnWriteArrayList<>();
        final List<String> mutes = new CopyOnWriteArrayList<>();
        final List<String> firstFrames = new CopyOnWriteArrayList<>();

        @Override
        public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            published.addAll(streams);
        }

        @Override
        public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            unpublished.addAll(streams);
        }

        @Override
        public void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
            mutes.add("audio:" + mute);
        }

        @Override
        public void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
            mutes.add("video:" + mute);
        }

        @Override
        public void onUserJoined(RCRTCRemoteUser remoteUser) {
        }

        @Override
        public void onUserLeft(RCRTCRemoteUser remoteUser) {
        }

        @Override
        public void onUserOffline(RCRTCRemoteUser remoteUser) {
        }

        @Override
        public void onReportFirstFrame(RCRTCInputStream stream, RCRTCMediaType mediaType) {
            firstFrames.add(stream.getStreamId() + ":" + mediaType);
        }
    }

    /**
     * Returns null when there is no track or the track has ended. Awaits on null therefore detect
     * removal, and a non-null id names the attached track.
     */
    static String trackId(RCRTCInputStream stream) {
        MediaStreamTrack track = ((RCStreamImpl) stream).getTrack();
        return track == null || track.state() == MediaStreamTrack.State.ENDED ? null : track.id();
    }

    @Test
    public void subscribeSwitchUnsubscribeRemoteStreams() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("room1", "bob");
        // Published before the local join, so this stream comes with the room's state at join
        // rather than as a publish event. The listener is registered afterwards and never records
        // it.
        host.remotePublish("room1", "bob", "early", false, "audio");
        RCRTCRoom room = host.join("room1");
        assertEquals("bob_early", room.getRemoteUser("bob").getStream("early", RCRTCMediaType.AUDIO).getStreamId());
        Events events = new Events();
        room.registerRoomListener(events);

        host.remotePublish("room1", "bob", "RongCloudRTC", true, "audio", "video");
        // The second publish has audio and video, so two streams are expected.
        RtcHost.await(() -> events.published.size() == 2 ? true : null);
        RCRTCInputStream audio = room.getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
        RCRTCInputStream video = room.getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.VIDEO);

        RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
        // Subscribes with a snapshot of the recorded streams, so events that arrive later don't
        // change the request.
        room.getLocalUser().subscribeStreams(new ArrayList<>(events.published), subscribed);
        subscribed.get();
        // The latest /exchange call carries the subscription. Its subscribeList lists both
        // streams.
        MediaServer.Call exchange = last(host.media.calls("/exchange"));
        assertEquals(2, exchange.json().getJSONArray("subscribeList").length());
        RtcHost.await(() -> trackId(audio) != null && trackId(video) != null ? true : null);
        assertEquals("bob_RongCloudRTC_audio", trackId(audio));
        assertEquals("bob_RongCloudRTC_video", trackId(video));
        RtcHost.await(() -> events.firstFrames.size() == 2 ? true : null);
        assertTrue(events.firstFrames.contains("bob_RongCloudRTC:VIDEO"));

        RtcHost.Result<Object> tiny = new RtcHost.Result<>();
        // true asks for the tiny layer. It exists because the publish at 458 set tiny, and the
        // track id then gains "_tiny".
        host.engine.switchStream(true, video, tiny);
        tiny.get();
        RtcHost.await(() -> "bob_RongCloudRTC_tiny_video".equals(trackId(video)) ? true : null);
        RtcHost.Result<Object> normal = new RtcHost.Result<>();
        host.engine.switchStream(false, video, normal);
        normal.get();
        RtcHost.await(() -> "bob_RongCloudRTC_video".equals(trackId(video)) ? true : null);

        RtcHost.Result<Object> unsubscribed = new RtcHost.Result<>();
        room.getLocalUser().unsubscribeStream(video, unsubscribed);
        unsubscribed.get();
        // After unsubscribing video, the new exchange lists only the audio stream.
        assertEquals(1, last(host.media.calls("/exchange")).json().getJSONArray("subscribeList").length());
        RtcHost.await(() -> trackId(video) == null ? true : null);
        assertEquals("bob_RongCloudRTC_audio", trackId(audio));

        // Unpublishing the "RongCloudRTC" tag removes both its audio and video, hence the two
        // unpublish events. "early" remains as bob's only stream.
        host.remoteUnpublish("room1", "bob", "RongCloudRTC");
        RtcHost.await(() -> events.unpublished.size() == 2 ? true : null);
        assertEquals("early", room.getRemoteUser("bob").getStreams().get(0).getTag());
        assertEquals(1, room.getRemoteUser("bob").getStreams().size());
        RtcHost.await(() -> trackId(audio) == null ? true : null);
        // With no subscribed stream left, the latest exchange carries an empty subscribeList.
        assertEquals(0, last(host.media.calls("/exchange")).json().getJSONArray("subscribeList").length());
        host.close();
    }

    static MediaServer.Call last(List<MediaServer.Call> calls) {
        // Assumes at least one call; an empty list throws IndexOutOfBoundsException.
        return calls.get(calls.size() - 1);
    }
}
