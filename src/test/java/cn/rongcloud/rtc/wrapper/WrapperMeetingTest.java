/*
 * Walks a meeting member through RTCRoomWrapper from start to end against RtcHost. It first shows
 * which calls fail before a join and that a missing engine makes joinRoom fail without any event.
 * It then joins with bob already publishing and follows carol through her whole lifecycle. After
 * that it publishes alice's audio, subscribes bob's streams, checks frame and PCM listeners, view
 * layout, muting and unsubscribing, and ends by leaving. The shared IWEvents object both records
 * callbacks and supplies the engine that the wrapper reads.
 */
package cn.rongcloud.rtc.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWErrorCode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCRoomWrapper;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWAudioSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWVideoSetup;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperMeetingTest {
    static final int OK = RCRTCIWErrorCode.SUCCESS.getCode();

    @Test
    public void callsBeforeJoiningFailThenJoinPublishSubscribeMuteLeave() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("room1", "bob");
        // Bob publishes audio and video under the default tag "RongCloudRTC" before alice joins.
        host.remotePublish("room1", "bob", "RongCloudRTC", true, "audio", "video");
        IWEvents iw = new IWEvents();
        RTCRoomWrapper room = new RTCRoomWrapper(iw, new RCRTCIWAudioSetup(), new RCRTCIWVideoSetup(true));
        // Before any join, room calls return LOCAL_USER_NOT_IN_RTC_ROOM, while addLiveCdn returns
        // ENGINE_DESTROYED instead.
        int notInRoom = RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        assertEquals(notInRoom, room.publish(RCRTCIWMediaType.AUDIO));
        assertEquals(notInRoom, room.subscribeByUids(List.of("bob"), RCRTCIWMediaType.AUDIO, false));
        assertEquals(notInRoom, room.muteIStreamByUid(true, "bob", RCRTCIWMediaType.AUDIO));
        assertEquals(RCRTCIWErrorCode.ENGINE_DESTROYED.getCode(), room.addLiveCdn("rtmp://127.0.0.1/live"));
        // With no engine on the event object, joinRoom fails synchronously and no callback fires,
        // which assertQuiet checks.
        iw.engine = null;
        assertEquals(RCRTCIWErrorCode.ENGINE_DESTROYED.getCode(),
                room.joinRoom("room1", new RCRTCIWRoomSetup(RCRTCIWRole.MEETING_MEMBER, null)));
        iw.assertQuiet();
        // The engine must be restored before the real join below, or it would fail the same way.
        iw.engine = host.engine;

        assertEquals(OK, room.joinRoom("room1", new RCRTCIWRoomSetup(RCRTCIWRole.MEETING_MEMBER, null)));
        iw.await("onRoomJoined 0");
        iw.await("onUserJoined bob");
        iw.await("onRemotePublished bob AUDIO_VIDEO");
        // Bob's video arrives with a state change event carrying false, right after his publish.
        iw.await("onRemoteStateChanged bob VIDEO false");

        // Carol joins, publishes audio only, mutes, unpublishes and leaves while alice is in the
        // room, and each step must produce its own event in this order.
        host.remoteJoin("room1", "carol");
        iw.await("onUserJoined carol");
        host.remotePublish("room1", "carol", "RongCloudRTC", false, "audio");
        iw.await("onRemotePublished carol AUDIO");
        host.remoteMute("room1", "carol", "RongCloudRTC", true);
        iw.await("onRemoteStateChanged carol AUDIO true");
        host.remoteUnpublish("room1", "carol", "RongCloudRTC");
        iw.await("onRemoteUnpublished carol AUDIO");
        host.server.leave("room1", "carol", "LEFT");
        iw.await("onUserLeft carol");

        assertEquals(OK, room.publish(RCRTCIWMediaType.AUDIO));
        iw.await("onPublished AUDIO 0");
        // Publishing AUDIO gives alice exactly one resource on the media side.
        assertEquals(1, host.media.getResources("room1", "alice").size());

        // Subscribing with true makes bob's video track the tiny one, as the track id checked
        // below shows.
        assertEquals(OK, room.subscribeByUids(List.of("bob"), RCRTCIWMediaType.AUDIO_VIDEO, true));
        iw.await("onSubscribed bob AUDIO_VIDEO 0");
        RCRTCRemoteUser bob = host.engine.getRoom().getRemoteUser("bob");
        RCStreamImpl audio = (RCStreamImpl) bob.getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
        RCStreamImpl video = (RCStreamImpl) bob.getStream("RongCloudRTC", RCRTCMediaType.VIDEO);
        // The listeners and view are set only after both subscribed tracks exist.
        RtcHost.await(() -> audio.getTrack() != null && video.getTrack() != null ? true : null);
        assertEquals("bob_RongCloudRTC_tiny_video", video.getTrackId());
        AtomicInteger mixed = new AtomicInteger();
        // The mixed-audio listener hands each frame's bytes back unchanged and only counts the
        // calls.
        assertEquals(OK, room.setRemoteAudioMixedListener(frame -> {
            mixed.incrementAndGet();
            return frame.getBytes();
        }));
        RtcHost.await(() -> mixed.get() > 0 ? true : null);
        IWView view = new IWView(host.app);
        AtomicInteger frames = new AtomicInteger();
        AtomicInteger pcm = new AtomicInteger();
        assertEquals(OK, room.setRemoteView("bob", view));
        assertEquals(OK, room.setRemoteVideoProcessedListener("bob", frame -> frames.incrementAndGet()));
        assertEquals(OK, room.setRemoteAudioReceivedListener("bob", frame -> pcm.addAndGet(frame.getBytes().length)));
        // Video frames and received PCM bytes must both be nonzero before the layout check.
        RtcHost.await(() -> frames.get() > 0 && pcm.get() > 0 ? true : null);
        view.awaitHeightIn480(360);
        assertEquals(OK, room.removeRemoteView("bob"));
        assertEquals(OK, room.muteIStreamByUid(true, "bob", RCRTCIWMediaType.AUDIO));
        // Muting AUDIO disables only bob's audio track; his video track stays enabled.
        assertFalse(audio.getTrack().enabled());
        assertTrue(video.getTrack().enabled());
        // A user id that is not in the room fails with REMOTE_USER_NOT_IN_RTC_ROOM.
        assertEquals(RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode(),
                room.muteIStreamByUid(true, "dave", RCRTCIWMediaType.AUDIO));
        assertEquals(OK, room.unsubscribeByUids(List.of("bob"), RCRTCIWMediaType.VIDEO));
        iw.await("onUnsubscribed bob VIDEO 0");
        // Unsubscribing the video eventually moves its track to ENDED.
        RtcHost.await(() -> video.getTrack().state() == MediaStreamTrack.State.ENDED ? true : null);

        assertEquals(OK, room.unpublish(RCRTCIWMediaType.AUDIO));
        iw.await("onUnpublished AUDIO 0");
        // Unpublishing the audio leaves alice with no resources.
        assertEquals(0, host.media.getResources("room1", "alice").size());

        assertEquals(OK, room.leaveRoom());
        iw.await("onRoomLeft 0");
        // After leaving, calls fail with the not-in-room code again.
        assertEquals(notInRoom, room.publish(RCRTCIWMediaType.AUDIO));
        host.close();
    }
}
