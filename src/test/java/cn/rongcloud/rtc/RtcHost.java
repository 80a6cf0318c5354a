/*
 * Builds one test session. It resets the in-process IM and room servers, starts a media server,
 * connects the local user over IM and initialises the engine. Tests then act as remote members by
 * calling the servers directly (remoteJoin, remotePublish, remoteMute, remoteGoLive), and the
 * engine receives the resulting signals as if another client had acted. All waiting goes through
 * await, which idles Robolectric's paused main looper between polls, so callbacks posted there run
 * while the test waits. close() must come last; it undoes the session in roughly reverse order.
 */
package cn.rongcloud.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserResource;
import cn.rongcloud.rtc.signal.SignalManager;

import io.rong.imlib.ImServer;
import io.rong.imlib.RoomServer;
import io.rong.imlib.RongCoreClient;

import mediaserver.Live;
import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The shared SDK test host: the app's IM user connected to the in-process IM server with its room
 * server, the engine initialised with a Robolectric context, remote members driven through the
 * servers, and waiting helpers that keep the (paused) main looper running.
 */
public class RtcHost {
    /**
     * In milliseconds, because await adds it to System.currentTimeMillis(). Tests also pass it as
     * a handler timeout.
     */
    public static final long TIMEOUT = 10000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final RoomServer server;
    public final MediaServer media;
    public final RTCEngineImpl engine;
    public final String userId;

    /** Connects userId over IM (fresh servers) and initialises the engine with the default config. */
    public RtcHost(String userId) {
        this(userId, RCRTCConfig.Builder.create().build());
    }

    /** As above, with the given engine config; a null config leaves the engine uninitialised. */
    public RtcHost(String userId, RCRTCConfig config) {
        this(userId, config, null);
    }

    /**
     * As above; the navigation names firstMediaHost (when given) before the media server stand-in,
     * which it then lists as the backup.
     */
    public RtcHost(String userId, RCRTCConfig config, String firstMediaHost) {
        this.userId = userId;
        // Audio and camera permissions are granted up front, so capture APIs used by tests are not
        // refused for missing permissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // ImServer.get() is a shared singleton. It is reset before installing the room server so
        // no members or settings from an earlier test remain.
        ImServer.get().reset();
        server = RoomServer.install();
        try {
            media = MediaServer.start();
        } catch (java.io.IOException e) {
            // The constructor declares no checked exceptions, so a failed start fails the test as
            // an AssertionError.
            throw new AssertionError(e);
        }
        // Without firstMediaHost the navigation names only the started media server. With it,
        // firstMediaHost comes first and the media server's URL second.
        if (firstMediaHost == null) {
            ImServer.get().setMediaServer(media.getUrl());
        } else {
            ImServer.get().setMediaServer(firstMediaHost, media.getUrl());
        }
        RongCoreClient.getInstance().connect(userId);
        engine = (RTCEngineImpl) RCRTCEngine.getInstance();
        // Waits until the engine reports this user id and the IM signal channel is connected. init
        // runs only after both conditions hold.
        await(() -> userId.equals(engine.getUserId()) && SignalManager.getInstance().imSignalIsConnected() ? true : null);
        if (config != null) {
            engine.init(app, config);
        }
    }

    /** Initialises the engine with the default config. */
    public void init() {
        engine.init(app, RCRTCConfig.Builder.create().build());
    }

    /** Joins a meeting room through the public API; fails the test with the error code otherwise. */
    public RCRTCRoom join(String roomId) {
        Result<RCRTCRoom> result = new Result<>();
        // Result serves as the callback and also as the waiter. get() idles the looper until a
        // callback arrives, and throws with the error code on failure.
        engine.joinRoom(roomId, result);
        return result.get();
    }

    /** Joins a live (audio and video) room in this role through the public API. */
    public RCRTCRoom joinLive(String roomId, RCRTCLiveRole role) {
        Result<RCRTCRoom> result = new Result<>();
        engine.joinRoom(roomId, RCRTCRoomConfig.Builder.create().setRoomType(RCRTCRoomType.LIVE_AUDIO_VIDEO)
                .setLiveRole(role).build(), result);
        return result.get();
    }

    /** Leaves the room through the public API and waits for the result. */
    public void leave() {
        Result<Object> result = new Result<>();
        engine.leaveRoom(result);
        result.get();
    }

    /** Connects another IM member (driven by the test) and joins it to the room on the room server. */
    public ImServer.Member remoteJoin(String roomId, String remoteUserId) {
        // The member is connected over IM before the room server adds it to the room. The member
        // is returned so the test can drive it further.
        ImServer.Member member = ImServer.get().connect(remoteUserId);
        server.join(roomId, remoteUserId, null);
        return member;
    }

    /**
     * The remote member publishes stream "remoteUserId_tag" with tracks of these kinds ("audio",
     * "video"; a tiny layer on the video when tiny): the media server holds the tracks, the room
     * server stores the member's resources and tells the others.
     */
    public void remotePublish(String roomId, String remoteUserId, String tag, boolean tiny, String... kinds)
            throws Exception {
        // media.publish registers the tracks and returns their uris as the changed list. Passing a
        // null tag and state 0 leaves every entry of the full list unchanged.
        remoteResources(roomId, remoteUserId, "RCRTC:PublishResource",
                media.publish(roomId, remoteUserId, tag, tiny, kinds), null, 0);
    }

    /** The remote member stops publishing stream "remoteUserId_tag". */
    public void remoteUnpublish(String roomId, String remoteUserId, String tag) throws Exception {
        // Java evaluates media.unpublish before remoteResources runs. The full resource list built
        // there therefore already lacks the removed stream.
        remoteResources(roomId, remoteUserId, "RCRTC:UnpublishResource", media.unpublish(roomId, remoteUserId, tag), null, 0);
    }

    /** The remote member mutes (state 0) or unmutes (state 1) its published stream "remoteUserId_tag". */
    public void remoteMute(String roomId, String remoteUserId, String tag, boolean mute) throws Exception {
        JSONArray changed = new JSONArray();
        for (MediaServer.Resource res : media.getResources(roomId, remoteUserId)) {
            if (res.tag.equals(tag)) {
                // State 0 means muted and 1 unmuted. Only resources carrying this tag go into the
                // changed list.
                changed.put(res.toJson().put("state", mute ? 0 : 1));
            }
        }
        // The tag and state are also passed on so the full list shows the new state. Muting
        // "RongCloudRTC" sets state 0 on both its audio and video entries in both lists.
        remoteResources(roomId, remoteUserId, "RCRTC:ModifyResource", changed, tag, mute ? 0 : 1);
    }

    /**
     * Builds the protobuf "userSetData" request. Value "uris" holds all of the member's current
     * resources. A content entry keyed by objectName holds only the changed ones, with ignore set
     * to false.
     */
    private void remoteResources(String roomId, String remoteUserId, String objectName, JSONArray changed, String tag,
            int state)
            throws Exception {
        JSONArray all = new JSONArray();
        for (MediaServer.Resource res : media.getResources(roomId, remoteUserId)) {
            // Only resources whose tag equals the given tag get the state override. A null tag
            // matches none, because equals(null) is false.
            all.put(res.tag.equals(tag) ? res.toJson().put("state", state) : res.toJson());
        }
        RcRtcPbSetUserResource.RCRTCPBSetUserResource request = RcRtcPbSetUserResource.RCRTCPBSetUserResource.newBuilder()
                .setObjectName("RCRTC:TotalContentResources")
                .addValueInfo(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey("uris").setValue(all.toString()))
                .addContent(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey(objectName)
                        .setValue(new JSONObject().put("uris", changed).put("ignore", false).toString()))
                .build();
        // The room server handles the request as sent by remoteUserId in roomId, then passes the
        // change to the other members.
        server.onSignal(remoteUserId, roomId, "userSetData", true, request.toByteArray(), null);
    }

    /**
     * The remote anchor (a member of the live room) publishes audio and video, mixed into the
     * room's live stream, and stores uris and mcu_uris; with cdn the room's inner CDN is on and the
     * anchor also stores its pull address (cdn_uris), as a host's SDK does.
     */
    public void remoteGoLive(String roomId, String remoteUserId, boolean cdn) throws Exception {
        JSONArray uris = media.publish(roomId, remoteUserId, "RongCloudRTC", false, "audio", "video");
        // Mixes this member's resources into the room's live stream. live.mixed lists the mixed
        // resources, which become mcu_uris.
        Live.Room live = media.live.mix(roomId, media.getResources(roomId, remoteUserId));
        JSONArray mcuUris = new JSONArray();
        for (MediaServer.Resource res : live.mixed) {
            mcuUris.put(res.toJson());
        }
        RcRtcPbSetUserResource.RCRTCPBSetUserResource.Builder request = RcRtcPbSetUserResource.RCRTCPBSetUserResource
                .newBuilder().setObjectName("RCRTC:TotalContentResources")
                .addValueInfo(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey("uris").setValue(uris.toString()))
                .addValueInfo(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey("mcu_uris").setValue(mcuUris.toString()))
                .addContent(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey("RCRTC:PublishResource")
                        .setValue(new JSONObject().put("uris", uris).put("ignore", false).toString()));
        if (cdn) {
            // Marks the room's inner CDN as on. The pull entry is built from the media server URL
            // plus "/cdn" and the live stream's width, height and fps.
            live.innerCDN = true;
            JSONObject pull = new JSONObject().put("url", media.getUrl() + "/cdn").put("w", live.width)
                    .put("h", live.height).put("fps", live.fps).put("pull_safe", false).put("enableInnerCDN", true);
            request.addValueInfo(RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey("cdn_uris")
                    .setValue(new JSONArray().put(pull).toString()));
        }
        // Sent the same way as remoteResources, with the extra mcu_uris value and, when cdn is
        // set, the cdn_uris value.
        server.onSignal(remoteUserId, roomId, "userSetData", true, request.build().toByteArray(), null);
    }

    /** Leaves the room if in one, uninitialises the engine and disconnects from IM. */
    public void close() {
        // Leaves only while in a room. leave() waits for the result and fails the test on an
        // error.
        if (engine.isInRoom()) {
            leave();
        }
        engine.unInit();
        // unInit completes later, so the method waits for the "UnInitState" state before
        // disconnecting IM and resetting the servers.
        await(() -> "UnInitState".equals(engine.getCurrentState().getName()) ? true : null);
        RongCoreClient.getInstance().disconnect();
        ImServer.get().reset();
        media.stop();
    }

    /** Runs the main looper until the call gives a non-null value (returned) or TIMEOUT passes (fails). */
    public static <T> T await(Callable<T> call) {
        // The deadline is checked only after a poll, so call always runs at least once, even with
        // a zero-length wait.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            // Robolectric keeps the main looper paused. idle() runs every task posted to it on
            // this thread, which is how main-thread callbacks get delivered during a wait.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = call.call();
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
                // Any exception thrown by call fails the test at once instead of being retried.
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short pause between polls lets work on other threads progress without a busy
                // spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A result callback of any kind: get() waits for success (value) and fails on error; code() waits for the error. */
    public static class Result<T> extends IRCRTCResultDataCallback<T> implements IRCRTCResultCallback {
        /**
         * Written on callback threads and read by the waiting thread. outcome holds the data, null
         * for a plain success, or the RTCErrorCode. Because done is volatile and written after
         * outcome, a reader that sees done also sees outcome.
         */
        private volatile Object outcome;
        private volatile boolean done;

        @Override
        public void onSuccess(T data) {
            outcome = data;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            outcome = errorCode;
            done = true;
        }

        /** The value on success (null for a plain success); fails the test on an error. */
        @SuppressWarnings("unchecked")
        public T get() {
            // Waits for either callback, then tells failure from success by the type of outcome.
            await(() -> done ? true : null);
            if (outcome instanceof RTCErrorCode) {
                throw new AssertionError("failed: " + outcome);
            }
            return (T) outcome;
        }

        /** The error code; fails the test on success. */
        public RTCErrorCode code() {
            await(() -> done ? true : null);
            if (!(outcome instanceof RTCErrorCode)) {
                throw new AssertionError("succeeded: " + outcome);
            }
            return (RTCErrorCode) outcome;
        }
    }

    /** A room listener that ignores the events a test doesn't override. */
    public static class RoomEvents extends IRCRTCRoomEventsListener {
        @Override
        public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {}

        @Override
        public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {}

        @Override
        public void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {}

        @Override
        public void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {}

        @Override
        public void onUserJoined(RCRTCRemoteUser remoteUser) {}

        @Override
        public void onUserLeft(RCRTCRemoteUser remoteUser) {}

        @Override
        public void onUserOffline(RCRTCRemoteUser remoteUser) {}
    }
}
