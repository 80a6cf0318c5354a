/*
 * Covers custom streams through RTCRoomWrapper in a meeting room. Bob's "screen" custom video is
 * subscribed, rendered into an IWView with a frame listener, muted and unsubscribed. Alice then
 * publishes three custom streams of her own: a file that plays to its end, a file path that does
 * not exist, and a stream she unpublishes herself. Results come both as the call's return code and
 * as IWEvents strings carrying the tag and error code.
 */
package cn.rongcloud.rtc.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWErrorCode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;
import cn.rongcloud.rtc.wrapper.core.wrapper.RTCRoomWrapper;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWCustomStream;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWAudioSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWVideoSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperCustomStreamTest {
    static final int OK = RCRTCIWErrorCode.SUCCESS.getCode();

    @Test
    public void publishFileAndCustomStreamsSubscribeRemoteCustomStream() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.remoteJoin("room1", "bob");
        // Bob publishes a video-only custom stream tagged "screen" before alice joins, so its
        // publish event arrives right after the join.
        host.remotePublish("room1", "bob", "screen", false, "video");
        IWEvents iw = new IWEvents();
        RTCRoomWrapper room = new RTCRoomWrapper(iw, new RCRTCIWAudioSetup(), new RCRTCIWVideoSetup(false));
        assertEquals(OK, room.joinRoom("room1", new RCRTCIWRoomSetup(RCRTCIWRole.MEETING_MEMBER, null)));
        iw.await("onRoomJoined 0");
        iw.await("onRemoteCustomStreamPublished bob screen");

        // A tag bob never published fails at once with STREAM_NOT_FIND, with no callback.
        assertEquals(RCRTCIWErrorCode.STREAM_NOT_FIND.getCode(), room.subscribeCustomStream("bob", "movie"));
        assertEquals(OK, room.subscribeCustomStream("bob", "screen"));
        iw.await("onCustomStreamSubscribed bob screen 0");
        RCStreamImpl screen = (RCStreamImpl) host.engine.getRoom().getRemoteUser("bob")
                .getStream("screen", RCRTCMediaType.VIDEO);
        // The view and listener are attached only after the subscribed stream has a track.
        RtcHost.await(screen::getTrack);
        IWView view = new IWView(host.app);
        AtomicInteger frames = new AtomicInteger();
        assertEquals(OK, room.setRemoteCustomStreamView("bob", "screen", view));
        assertEquals(OK, room.setRemoteCustomVideoProcessedListener("bob", "screen", frame -> frames.incrementAndGet()));
        view.awaitHeightIn480(360);
        // Besides the layout change, at least one frame must reach the processed-frame listener.
        RtcHost.await(() -> frames.get() > 0 ? true : null);
        assertEquals(OK, room.removeRemoteCustomStreamView("bob", "screen"));
        assertEquals(OK, room.muteRemoteCustomStream("bob", "screen", true));
        // Muting a remote custom stream disables the local track object rather than unsubscribing
        // it.
        assertFalse(screen.getTrack().enabled());
        assertEquals(OK, room.unsubscribeCustomStream("bob", "screen"));
        iw.await("onCustomStreamUnsubscribed bob screen 0");

        // A 16-byte all-zero file written to a temporary path, which the test uses as the "movie"
        // clip.
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), new byte[16]);
        RCRTCVideoStreamConfig config = RCRTCVideoStreamConfig.Builder.create().build();
        assertEquals(OK, room.publishCustomStream(new RCRTCIWCustomStream(RCRTCIWStreamType.FILE,
                host.engine.createFileVideoOutputStream(file.getPath(), false, false, "movie", config))));
        iw.await("onCustomStreamPublished movie 0");
        // After publishing, the file stream reports that it has finished; the next wait checks
        // that the media side then holds no resources for alice in room1.
        iw.await("onCustomStreamPublishFinished movie");
        RtcHost.await(() -> host.media.getResources("room1", "alice").isEmpty() ? true : null);

        // A path with ".gone" appended is never created, yet publishCustomStream still returns OK;
        // the open failure comes only through the callback, carrying CUSTOM_FILE_OPEN_ERROR.
        assertEquals(OK, room.publishCustomStream(new RCRTCIWCustomStream(RCRTCIWStreamType.FILE,
                host.engine.createFileVideoOutputStream(file.getPath() + ".gone", false, false, "lost", config))));
        iw.await("onCustomStreamPublished lost " + RCRTCIWErrorCode.CUSTOM_FILE_OPEN_ERROR.getCode());

        // A CUSTOM stream built from the engine's own video stream, unlike the FILE streams above,
        // ends only when it is unpublished.
        RCRTCIWCustomStream custom = new RCRTCIWCustomStream(RCRTCIWStreamType.CUSTOM,
                host.engine.createVideoStream("cam2", config));
        assertEquals(OK, room.publishCustomStream(custom));
        iw.await("onCustomStreamPublished cam2 0");
        assertEquals(OK, room.unpublishCustomStream(custom));
        iw.await("onCustomStreamUnpublished cam2 0");

        assertEquals(OK, room.leaveRoom());
        iw.await("onRoomLeft 0");
        host.close();
    }
}
