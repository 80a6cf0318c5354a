/*
 * Checks that an audience member who subscribed to a live stream subscribes again after the IM
 * connection relinks. A remote user goes live, and the viewer joins as audience and subscribes to
 * all live streams. After the relink, a second /broadcast/subscribe call with as many streams
 * reaches the media server, and the engine stays in AudienceState.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.RtcHost;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RCRTCLiveRole;

import io.rong.imlib.ImServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImReconnectTest {

    @Test
    public void imReconnectSubscribesTheViewersStreamsAgain() throws Exception {
        RtcHost host = new RtcHost("viewer");
        try {
            host.remoteJoin("live1", "bob");
            // bob joins and goes live, so live1 has streams for the audience.
            host.remoteGoLive("live1", "bob", true);
            RCRTCRoom room = host.joinLive("live1", RCRTCLiveRole.AUDIENCE);
            RtcHost.Result<Object> subscribed = new RtcHost.Result<>();
            // Subscribes to a copy of every live stream the room lists, waiting for the result.
            room.getLocalUser().subscribeStreams(new ArrayList<>(room.getLiveStreams()), subscribed);
            subscribed.get();
            assertEquals(1, host.media.calls("/broadcast/subscribe").size());

            // Drops and relinks the viewer's connection on the test IM server.
            ImServer.get().relink("viewer");

            // Waits for the resubscribe, which comes without any further call from the test.
            RtcHost.await(() -> host.media.calls("/broadcast/subscribe").size() == 2 ? true : null);
            // The second request lists as many streams as the first.
            assertEquals(host.media.calls("/broadcast/subscribe").get(0).json().getJSONArray("subscribeList").length(),
                    host.media.calls("/broadcast/subscribe").get(1).json().getJSONArray("subscribeList").length());
            assertEquals("AudienceState", host.engine.getCurrentState().getName());
        } finally {
            host.close();
        }
    }
}
