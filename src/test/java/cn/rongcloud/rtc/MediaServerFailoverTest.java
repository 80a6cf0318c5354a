/*
 * Tests how publishing behaves when the media server misbehaves, all within one room and in a
 * fixed order. A second MediaServer whose /exchange always fails is handed to RtcHost, and
 * publishing must still end up on host.media. An expired token makes the SDK retry once with a
 * fresh token. A refused publish surfaces its result code and leaves nothing behind. The counts
 * asserted are cumulative over both servers' call logs, so the steps cannot be reordered.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;

import java.util.Collections;
import java.util.List;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaServerFailoverTest {

    @Test
    public void failingHostIsPassedOverAndExpiredTokenRefreshed() throws Exception {
        MediaServer failing = MediaServer.start();
        // A null handler makes every /exchange on this server fail.
        failing.handle("/exchange", null);
        // The failing server's URL is given to the host; the assertions below show that the SDK
        // falls back to host.media.
        RtcHost host = new RtcHost("alice", RCRTCConfig.Builder.create().build(), failing.getUrl());
        RCRTCRoom room = host.join("room1");

        RtcHost.Result<Object> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultStreams(published);
        published.get();
        // This count is checked again later: it must not grow, so the failing server is not tried
        // again once passed over.
        int failed = failing.calls("/exchange").size();
        assertTrue(failed >= 1);
        assertEquals(1, host.media.calls("/exchange").size());
        String token = host.media.calls("/exchange").get(0).json().getString("token");

        // With the token expired, the next /exchange is rejected and the SDK must get a new one.
        // That makes three calls in all: the first publish, the retry with the old token, and the
        // retry with the new token.
        host.media.expireToken(token);
        RtcHost.Result<Object> custom = new RtcHost.Result<>();
        room.getLocalUser().publishStreams(Collections.singletonList(
                host.engine.createVideoStream("screen", RCRTCVideoStreamConfig.Builder.create().build())), custom);
        custom.get();
        assertEquals(failed, failing.calls("/exchange").size());
        List<MediaServer.Call> calls = host.media.calls("/exchange");
        assertEquals(3, calls.size());
        assertEquals(token, calls.get(1).json().getString("token"));
        assertNotEquals(token, calls.get(2).json().getString("token"));
        // Three resources: the default audio and video plus "screen".
        assertEquals(3, host.media.getResources("room1", "alice").size());

        // The original handler is kept so it can be restored after the refusal.
        MediaServer.Handler exchange = host.media.handler("/exchange");
        host.media.handle("/exchange", call -> new JSONObject().put("resultCode", "50010"));
        RtcHost.Result<Object> refused = new RtcHost.Result<>();
        room.getLocalUser().publishStreams(Collections.singletonList(
                host.engine.createVideoStream("board", RCRTCVideoStreamConfig.Builder.create().build())), refused);
        // The refusal's resultCode reaches the callback as the error code.
        assertEquals(50010, refused.code().getValue());
        // The refused "board" stream is not added, so the count stays at the three published
        // streams.
        assertEquals(3, room.getLocalUser().getStreams().size());
        host.media.handle("/exchange", exchange);
        RtcHost.Result<Object> unpublished = new RtcHost.Result<>();
        room.getLocalUser().unpublishDefaultStreams(unpublished);
        unpublished.get();
        calls = host.media.calls("/exchange");
        // The next exchange body must not mention alice_board, which shows that the refused stream
        // is not carried into later requests.
        assertFalse("failed publish rolled back", calls.get(calls.size() - 1).body.contains("alice_board"));

        // Expiring the latest token shows that the refresh still works after a refused publish.
        host.media.expireToken(calls.get(calls.size() - 1).json().getString("token"));
        RtcHost.Result<Object> refreshedAgain = new RtcHost.Result<>();
        room.getLocalUser().publishStreams(Collections.singletonList(
                host.engine.createVideoStream("again", RCRTCVideoStreamConfig.Builder.create().build())), refreshedAgain);
        refreshedAgain.get();

        host.close();
        failing.stop();
    }
}
