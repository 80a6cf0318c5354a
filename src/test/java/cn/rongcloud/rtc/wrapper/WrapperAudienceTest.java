/*
 * Drives RTCRoomWrapper as a live audience member against RtcHost, with bob as the broadcaster.
 * The test first joins before bob goes live, then leaves and joins again so the publish and
 * live-mix events arrive during the join itself. It then subscribes to the mix, renders it into an
 * IWView and unsubscribes only the video. Each wrapper call is checked for its synchronous code,
 * and each IWEvents.await checks the callback it causes.
 */
package cn.rongcloud.rtc.wrapper;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWErrorCode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCRoomWrapper;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWAudioSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWVideoSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperAudienceTest {
    /**
     * Synchronous success code that the wrapper calls return, and that appears as the trailing 0
     * in the awaited event strings.
     */
    static final int OK = RCRTCIWErrorCode.SUCCESS.getCode();

    @Test
    public void audienceSeesAndSubscribesTheLiveMix() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("live1", "bob");
        IWEvents iw = new IWEvents();
        RTCRoomWrapper room = new RTCRoomWrapper(iw, new RCRTCIWAudioSetup(), new RCRTCIWVideoSetup(false));
        RCRTCIWRoomSetup audience = new RCRTCIWRoomSetup(RCRTCIWRole.LIVE_AUDIENCE, RCRTCIWMediaType.AUDIO_VIDEO);
        assertEquals(OK, room.joinRoom("live1", audience));
        iw.await("onRoomJoined 0");
        iw.await("onUserJoined bob");
        // Bob has joined but has not gone live, so there is no mix to subscribe and the call fails
        // at once with STREAM_NOT_FIND.
        assertEquals(RCRTCIWErrorCode.STREAM_NOT_FIND.getCode(), room.subscribeLiveMix(RCRTCIWMediaType.AUDIO, false));
        IWView view = new IWView(host.app);
        // Setting the mix view succeeds even though no mix exists yet.
        assertEquals(OK, room.setLiveMixView(view));
        host.remoteGoLive("live1", "bob", false);
        iw.await("onRemotePublished bob AUDIO_VIDEO");
        iw.await("onRemoteLiveMixPublished AUDIO_VIDEO");
        assertEquals(OK, room.leaveRoom());
        iw.await("onRoomLeft 0");

        // The same setup object is reused; on this second join bob is already live, so his publish
        // and the mix are announced right after the join events.
        assertEquals(OK, room.joinRoom("live1", audience));
        iw.await("onRoomJoined 0");
        iw.await("onUserJoined bob");
        iw.await("onRemotePublished bob AUDIO_VIDEO");
        iw.await("onRemoteLiveMixPublished AUDIO_VIDEO");

        assertEquals(OK, room.subscribeLiveMix(RCRTCIWMediaType.AUDIO_VIDEO, false));
        iw.await("onLiveMixSubscribed AUDIO_VIDEO 0");
        // Waits until every live stream in the engine room has a track, so the view is set only
        // once there is video to render.
        for (RCRTCInputStream stream : host.engine.getRoom().getLiveStreams()) {
            RtcHost.await(() -> ((RCStreamImpl) stream).getTrack());
        }
        assertEquals(OK, room.setLiveMixView(view));
        // A measured height of 360 out of 480 shows the view has received a video size from the
        // mix.
        view.awaitHeightIn480(360);
        assertEquals(OK, room.removeLiveMixView());
        // Only the video half is unsubscribed; the audio of the AUDIO_VIDEO subscription stays in
        // place until the room is left.
        assertEquals(OK, room.unsubscribeLiveMix(RCRTCIWMediaType.VIDEO));
        iw.await("onLiveMixUnsubscribed VIDEO 0");

        assertEquals(OK, room.leaveRoom());
        iw.await("onRoomLeft 0");
        host.close();
    }
}
