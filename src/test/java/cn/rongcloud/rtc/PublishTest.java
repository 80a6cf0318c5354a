/*
 * Tests publishing and unpublishing. Publishing the default streams creates two resources on the
 * media server, the video with a tiny layer, and announces them to bob. A custom video stream and
 * a file stream then add two more. Unpublishing the defaults removes them and announces the tiny
 * layer as well. When the server's reply to unpublishing the movie gives screen a new uri, screen
 * alone is published again. kinds turns a message's resource list into comparable strings.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;

import io.rong.imlib.ImServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    @Test
    public void publishAndUnpublishDefaultAndCustomStreams() throws Exception {
        RtcHost host = new RtcHost("alice");
        ImServer.Member bob = host.remoteJoin("room1", "bob");
        RCRTCRoom room = host.join("room1");

        RtcHost.Result<Object> published = new RtcHost.Result<>();
        room.getLocalUser().publishDefaultStreams(published);
        published.get();
        List<MediaServer.Resource> resources = host.media.getResources("room1", "alice");
        assertEquals(2, resources.size());
        // The server's resource order is not relied on; the video resource is picked by its kind.
        MediaServer.Resource video = resources.get(0).kind.equals("video") ? resources.get(0) : resources.get(1);
        assertEquals("alice_RongCloudRTC", video.streamId);
        assertNotNull("tiny layer published with the camera", video.tinyTrackId);
        // The announcement lists audio (mediaType 0) and then video (mediaType 1), both under the
        // default tag.
        assertEquals(Arrays.asList("0:RongCloudRTC:1", "1:RongCloudRTC:0"),
                kinds(bob.takeMessage("RCRTC:PublishResource", RtcHost.TIMEOUT)));
        assertNotNull(bob.takeMessage("RCRTC:TotalContentResources", RtcHost.TIMEOUT));
        // The engine's default video stream takes the uri that the server assigned to the
        // resource.
        assertEquals(video.uri, ((cn.rongcloud.rtc.center.stream.RCStreamImpl) host.engine.getDefaultVideoStream()).getUri());

        RCRTCVideoOutputStream custom = host.engine.createVideoStream("screen", RCRTCVideoStreamConfig.Builder.create().build());
        File file = File.createTempFile("clip", ".mp4");
        // The file only needs to exist at a path that createFileVideoOutputStream can open.
        Files.write(file.toPath(), new byte[16]);
        RCRTCFileVideoOutputStream fileStream = host.engine.createFileVideoOutputStream(file.getPath(), false, false,
                "movie", RCRTCVideoStreamConfig.Builder.create().build());
        // onStart is called on another thread, so the flag is atomic and the test polls it.
        AtomicBoolean sending = new AtomicBoolean();
        fileStream.setOnSendListener(new IRCRTCOnStreamSendListener() {
            @Override
            public void onStart(RCRTCVideoOutputStream stream) {
                sending.set(true);
            }

            @Override
            public void onComplete(RCRTCVideoOutputStream stream) {
            }

            @Override
            public void onFailed() {
            }
        });
        RtcHost.Result<Object> customPublished = new RtcHost.Result<>();
        room.getLocalUser().publishStreams(Arrays.asList(custom, fileStream), customPublished);
        customPublished.get();
        // Four resources: the two defaults plus screen and movie.
        assertEquals(4, host.media.getResources("room1", "alice").size());
        assertEquals(Arrays.asList("1:screen:1", "1:movie:1"), kinds(bob.takeMessage("RCRTC:PublishResource", RtcHost.TIMEOUT)));
        RtcHost.await(() -> sending.get() ? true : null);

        RtcHost.Result<Object> unpublished = new RtcHost.Result<>();
        room.getLocalUser().unpublishDefaultStreams(unpublished);
        unpublished.get();
        assertEquals(2, host.media.getResources("room1", "alice").size());
        // Unpublishing also announces the tiny layer as a separate video resource,
        // RongCloudRTC_tiny.
        assertEquals(Arrays.asList("0:RongCloudRTC:1", "1:RongCloudRTC:0", "1:RongCloudRTC_tiny:1"),
                kinds(bob.takeMessage("RCRTC:UnpublishResource", RtcHost.TIMEOUT)));
        List<String> left = new ArrayList<>();
        for (RCRTCOutputStream stream : room.getLocalUser().getStreams()) {
            left.add(stream.getTag());
        }
        // Only the custom streams remain, in the order they were published.
        assertEquals(Arrays.asList("screen", "movie"), left);

        MediaServer.Handler exchange = host.media.handler("/exchange");
        host.media.handle("/exchange", call -> {
            JSONObject reply = exchange.handle(call);
            // The first publishList entry of the real reply is rewritten to uri "moved", so the
            // SDK sees that the server moved that resource.
            reply.getJSONArray("publishList").getJSONObject(0).put("uri", "moved");
            return reply;
        });
        RtcHost.Result<Object> movieUnpublished = new RtcHost.Result<>();
        room.getLocalUser().unpublishStream(fileStream, movieUnpublished);
        movieUnpublished.get();
        // Because screen's uri changed, the SDK republishes screen, and nothing is announced for
        // movie.
        assertEquals("the server moved screen, so it alone is published again",
                Arrays.asList("1:screen:1"), kinds(bob.takeMessage("RCRTC:PublishResource", RtcHost.TIMEOUT)));
        host.close();
    }

    /** "mediaType:tag:state" of each resource a message lists, in order. */
    static List<String> kinds(io.rong.imlib.model.Message message) throws Exception {
        // The content is decoded as UTF-8 JSON, and every entry of "uris" is turned into
        // mediaType:tag:state in list order.
        JSONArray uris = new JSONObject(new String(message.getContent().encode(), "UTF-8")).getJSONArray("uris");
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < uris.length(); i++) {
            JSONObject uri = uris.getJSONObject(i);
            kinds.add(uri.getInt("mediaType") + ":" + uri.getString("tag") + ":" + uri.getInt("state"));
        }
        return kinds;
    }
}
