/*
 * Tests watching a live stream by its URL, without joining a room, against the media server that
 * RtcHost runs. Bob's published audio and video are mixed into live "live1", and the test asserts
 * three things in order. Subscribing to a URL of a live that was never mixed fails with NO_LIVE
 * and leaves the engine idle. Subscribing to the real URL moves the engine to ObserverState and
 * delivers both streams. Unsubscribing sends a /broadcast/exit call and brings the engine back to
 * IdleState.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.Live;
import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveUrlTest {

    /** A live stream watched by its URL, without a room: IdleState → ObserverState → IdleState. */
    @Test
    public void watchAndStopLiveUrl() throws Exception {
        RtcHost host = new RtcHost("alice");
        host.media.publish("live1", "bob", "RongCloudRTC", false, "audio", "video");
        host.media.live.mix("live1", host.media.getResources("live1", "bob"));
        String url = host.media.live.liveUrl("live1");

        LiveResult unknown = new LiveResult();
        // "none" was never mixed, so the server has no live for this URL and the callback reports
        // Live.NO_LIVE.
        host.engine.subscribeLiveStream(host.media.live.liveUrl("none"), RCRTCAVStreamType.AUDIO_VIDEO, unknown);
        assertEquals(Live.NO_LIVE, unknown.code().getValue());
        // A refused subscribe must leave the engine idle rather than stuck in an observer state.
        RtcHost.await(() -> "IdleState".equals(host.engine.getCurrentState().getName()) ? true : null);

        LiveResult live = new LiveResult();
        host.engine.subscribeLiveStream(url, RCRTCAVStreamType.AUDIO_VIDEO, live);
        live.get();
        // The streams come through the callbacks, which may run after live.get() returns, so the
        // test polls until both audio and video are in.
        RtcHost.await(() -> live.streams.size() == 2 ? true : null);
        assertEquals("ObserverState", host.engine.getCurrentState().getName());
        for (RCRTCInputStream stream : live.streams) {
            assertEquals("live1_RongCloudRTC", stream.getStreamId());
            // Tracks are attached asynchronously; await keeps polling while getTrack() is null.
            RtcHost.await(() -> ((RCStreamImpl) stream).getTrack());
        }
        // Index 1 because the first /broadcast/subscribe call was the refused one for "none".
        MediaServer.Call subscribe = host.media.calls("/broadcast/subscribe").get(1);
        assertEquals(url, subscribe.json().getString("liveUrl"));

        RtcHost.Result<Object> stopped = new RtcHost.Result<>();
        host.engine.unsubscribeLiveStream(url, stopped);
        stopped.get();
        assertEquals(url, host.media.calls("/broadcast/exit").get(0).json().getString("liveUrl"));
        RtcHost.await(() -> "IdleState".equals(host.engine.getCurrentState().getName()) ? true : null);
        host.close();
    }

    /** A live callback that keeps the streams it receives. */
    static class LiveResult extends RtcHost.Result<Object> implements RCRTCLiveCallback {
        /**
         * The SDK's callbacks add to this list while the test thread reads its size and iterates
         * it, hence a copy-on-write list.
         */
        final List<RCRTCInputStream> streams = new CopyOnWriteArrayList<>();

        @Override
        public void onVideoStreamReceived(RCRTCVideoInputStream stream) {
            streams.add(stream);
        }

        @Override
        public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
            streams.add(stream);
        }
    }
}
