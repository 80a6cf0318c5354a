// Stand-in for the live side of the RTC media server: the mixed (MCU) stream of a live room, viewers'
// subscriptions, the mix config with the CDN push list, and the inner CDN with its pull URL.
package mediaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live room's mixed stream is user "roomId" publishing tag "RongCloudRTC" with the kinds its
 * members publish; its live URL is {url}/live/{roomId} and its config URL the server itself.
 * The inner CDN of a room is reached at {url}/cdn (room in the RoomId header), which hands out
 * pull URLs {url}/cdn/pull?roomId=..&w=..&h=..&fps=.. that a player opens.
 */
public final class Live {
    public static final String MCU_TAG = "RongCloudRTC";
    public static final int CDN_NOT_ENABLED = 60000;
    public static final int NO_LIVE = 60001;

    /** The mix state of one live room. */
    public static final class Room {
        public final String roomId;
        public final List<MediaServer.Resource> mixed = new CopyOnWriteArrayList<>();
        public final List<String> pushUrls = new CopyOnWriteArrayList<>();
        public volatile JSONObject config = new JSONObject();
        public volatile boolean innerCDN;
        public volatile int width = 640;
        public volatile int height = 480;
        public volatile int fps = 15;

        Room(String roomId) {
            this.roomId = roomId;
        }
    }

    private final MediaServer server;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    Live(MediaServer server) {
        this.server = server;
        server.handle("/broadcast/subscribe", this::subscribe);
        server.handle("/broadcast/exit", call -> new JSONObject());
        server.handle("/server/mcu/config", this::config);
        server.handle("/cdn", this::cdn);
        server.handle("/cdn/pull", this::pull);
    }

    public Room getRoom(String roomId) {
        return rooms.get(roomId);
    }

    public String liveUrl(String roomId) {
        return server.getUrl() + "/live/" + roomId;
    }

    /** A live room's exchange answer also names its live and config URLs and the mixed stream. */
    void onExchange(String roomId, List<MediaServer.Resource> resources, JSONObject reply) throws JSONException {
        Room room = mix(roomId, resources);
        reply.put("urls", new JSONObject().put("liveUrl", liveUrl(roomId)).put("configUrl", server.getUrl()));
        reply.put("mcuPublishList", toJson(room.mixed));
    }

    /** The room's mixed stream gets a track of each kind of these resources it lacks. */
    public Room mix(String roomId, List<MediaServer.Resource> resources) {
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        String streamId = roomId + "_" + MCU_TAG;
        for (MediaServer.Resource res : resources) {
            boolean known = false;
            for (MediaServer.Resource mix : room.mixed) {
                known |= mix.kind.equals(res.kind);
            }
            if (!known) {
                MediaServer.Resource mix = new MediaServer.Resource(roomId, streamId, MCU_TAG, res.kind,
                        liveUrl(roomId) + "/" + res.kind);
                mix.trackId = streamId + "_mcu_" + res.kind;
                room.mixed.add(mix);
            }
        }
        return room;
    }

    /**
     * With a live URL: the mixed stream of that room, in the kinds asked for (mediaType 0 audio,
     * 1 video, 2 both). Otherwise the streams of subscribeList, by uri, among every room's tracks.
     */
    private JSONObject subscribe(MediaServer.Call call) throws JSONException {
        JSONObject body = call.json();
        List<MediaServer.Resource> tracks = new ArrayList<>();
        JSONObject reply = new JSONObject();
        String liveUrl = body.optString("liveUrl");
        if (!liveUrl.isEmpty()) {
            Room room = rooms.get(liveUrl.substring(liveUrl.lastIndexOf('/') + 1));
            if (room == null || !liveUrl.equals(liveUrl(room.roomId)) || room.mixed.isEmpty()) {
                return new JSONObject().put("resultCode", String.valueOf(NO_LIVE));
            }
            int mediaType = body.optInt("mediaType", 2);
            for (MediaServer.Resource mix : room.mixed) {
                if (mediaType == 2 || mediaType == ("audio".equals(mix.kind) ? 0 : 1)) {
                    tracks.add(mix);
                }
            }
            reply.put("roomId", room.roomId).put("mcuPublishList", toJson(tracks));
        } else {
            JSONArray list = body.optJSONArray("subscribeList");
            List<MediaServer.Resource> all = new ArrayList<>();
            for (Room room : rooms.values()) {
                all.addAll(room.mixed);
            }
            for (Map<String, List<MediaServer.Resource>> room : server.rooms.values()) {
                for (List<MediaServer.Resource> resources : room.values()) {
                    all.addAll(resources);
                }
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                for (MediaServer.Resource res : all) {
                    if (res.uri.equals(list.getJSONObject(i).optString("uri"))) {
                        tracks.add(res);
                    }
                }
            }
        }
        List<String[]> sending = new ArrayList<>();
        for (MediaServer.Resource res : tracks) {
            sending.add(new String[]{res.kind, res.streamId, res.trackId});
        }
        String answer = MediaServer.answer(MediaServer.parse(body.getJSONObject("sdp").getString("sdp")), sending);
        return reply.put("sdp", new JSONObject().put("type", "answer").put("sdp", answer));
    }

    /**
     * A mix config replaces the room's config; its output video size sets the mix size and its
     * output.cdn list the push URLs. An inCDNModel (1 on, 2 off) switches the inner CDN and is
     * answered with the pull_url the client spreads to the room (broadcast 0).
     */
    private JSONObject config(MediaServer.Call call) throws JSONException {
        Room room = rooms.computeIfAbsent(String.valueOf(call.header("RoomId")), Room::new);
        JSONObject body = call.json();
        JSONObject output = body.optJSONObject("output");
        if (output != null && output.has("inCDNModel")) {
            room.innerCDN = output.optInt("inCDNModel") == 1;
            JSONObject pull = new JSONObject().put("url", room.innerCDN ? server.getUrl() + "/cdn" : "")
                    .put("w", room.width).put("h", room.height).put("fps", room.fps)
                    .put("pull_safe", false).put("broadcast", 0);
            return new JSONObject().put("pull_url", pull.toString());
        }
        room.config = body;
        JSONObject normal = output == null || output.optJSONObject("video") == null ? null
                : output.optJSONObject("video").optJSONObject("normal");
        if (normal != null) {
            room.width = normal.optInt("width", room.width);
            room.height = normal.optInt("height", room.height);
            room.fps = normal.optInt("fps", room.fps);
        }
        JSONArray cdn = output == null ? null : output.optJSONArray("cdn");
        if (cdn != null) {
            room.pushUrls.clear();
            for (int i = 0; i < cdn.length(); i++) {
                room.pushUrls.add(cdn.getJSONObject(i).optString("pushUrl"));
            }
        }
        return new JSONObject();
    }

    /** The pull URL of the room's inner CDN at the size asked for (the mix size when none). */
    private JSONObject cdn(MediaServer.Call call) throws JSONException {
        Room room = rooms.get(String.valueOf(call.header("RoomId")));
        if (room == null || !room.innerCDN) {
            return new JSONObject().put("resultCode", String.valueOf(CDN_NOT_ENABLED))
                    .put("message", "inner CDN is not enabled");
        }
        Map<String, String> query = query(call.query);
        String w = query.containsKey("w") ? query.get("w") : String.valueOf(room.width);
        String h = query.containsKey("h") ? query.get("h") : String.valueOf(room.height);
        String fps = query.containsKey("fps") && !"0".equals(query.get("fps")) ? query.get("fps")
                : String.valueOf(room.fps);
        String pullUrl = server.getUrl() + "/cdn/pull?roomId=" + room.roomId + "&w=" + w + "&h=" + h + "&fps=" + fps;
        return new JSONObject().put("data", new JSONObject().put("pull_url", pullUrl)
                .put("w", room.width).put("h", room.height).put("fps", room.fps));
    }

    /** What a player opening a pull URL gets: the room's mixed stream at the size asked for. */
    private JSONObject pull(MediaServer.Call call) throws JSONException {
        Map<String, String> query = query(call.query);
        Room room = rooms.get(String.valueOf(query.get("roomId")));
        if (room == null || !room.innerCDN) {
            throw new IllegalStateException("inner CDN is not enabled");
        }
        return new JSONObject().put("roomId", room.roomId).put("w", query.get("w")).put("h", query.get("h"))
                .put("fps", query.get("fps")).put("streams", toJson(room.mixed));
    }

    private static Map<String, String> query(String query) {
        Map<String, String> map = new ConcurrentHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    private static JSONArray toJson(List<MediaServer.Resource> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (MediaServer.Resource res : list) {
            array.put(res.toJson());
        }
        return array;
    }
}
