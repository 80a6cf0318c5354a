// Stand-in for the RTC media server that MediaSignalWrapper reaches over HTTP: a JDK HttpServer on
// 127.0.0.1 and a free port, the same one again when a server is started anew in the process. It
// keeps rooms of published tracks, answers SDP offers from the tracks they publish and subscribe,
// and records every request it gets.
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaServer {
    public static final String OK = "10000";
    public static final int TOKEN_EXPIRED = 40002;
    public static final int SIMULCAST_TINY = 2;
    private static final String CRLF = "\r\n";

    /** Answers one path; the reply gets resultCode 10000 unless it sets its own. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** One request as received. */
    public static final class Call {
        public final String path;
        public final String query;
        public final Map<String, String> headers = new HashMap<>();
        public final String body;

        Call(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public JSONObject json() throws JSONException {
            return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /** One published track of a member; a tiny layer rides on its video resource. */
    public static final class Resource {
        public final String userId;
        public final String streamId;
        public final String tag;
        public final String kind;
        public final String uri;
        public volatile String trackId;
        public volatile String tinyTrackId;
        public volatile String resolution;

        Resource(String userId, String streamId, String tag, String kind, String uri) {
            this.userId = userId;
            this.streamId = streamId;
            this.tag = tag;
            this.kind = kind;
            this.uri = uri;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("msid", streamId).put("tag", tag)
                    .put("mediaType", "audio".equals(kind) ? 0 : 1).put("uri", uri).put("state", 1);
        }
    }

    /** Navigation is read once a process, so a server started anew keeps the address while it is free. */
    private static volatile int port;

    private final HttpServer http;
    private final String url;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /** roomId -> userId -> resources */
    final Map<String, Map<String, List<Resource>>> rooms = new ConcurrentHashMap<>();
    private final Set<String> expiredTokens = ConcurrentHashMap.newKeySet();
    public final Live live;

    private MediaServer() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (java.net.BindException e) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        http = server;
        port = http.getAddress().getPort();
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "media-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        handle("/exchange", this::exchange);
        handle("/exit", this::exit);
        handle("/server/resolution/change", this::resolutionChange);
        live = new Live(this);
    }

    public static MediaServer start() throws IOException {
        MediaServer server = new MediaServer();
        server.http.start();
        return server;
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets the handler of a path (without query); null leaves the path unanswered (404). */
    public void handle(String path, Handler handler) {
        if (handler == null) {
            handlers.remove(path);
        } else {
            handlers.put(path, handler);
        }
    }

    public Handler handler(String path) {
        return handlers.get(path);
    }

    public List<Call> calls(String path) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) {
            if (call.path.equals(path)) {
                result.add(call);
            }
        }
        return result;
    }

    /** From now on requests carrying this token get TOKEN_EXPIRED. */
    public void expireToken(String token) {
        expiredTokens.add(token);
    }

    public List<Resource> getResources(String roomId, String userId) {
        List<Resource> list = room(roomId).get(userId);
        return list == null ? new ArrayList<Resource>() : new ArrayList<>(list);
    }

    /**
     * Another member publishes stream "userId_tag" with tracks of the given kinds ("audio",
     * "video"), with a tiny video layer when asked. Returns the resource list to announce.
     */
    public JSONArray publish(String roomId, String userId, String tag, boolean tiny, String... kinds)
            throws JSONException {
        String streamId = userId + "_" + tag;
        List<Resource> list = new ArrayList<>(getResources(roomId, userId));
        for (String kind : kinds) {
            Resource res = resource(roomId, userId, streamId, kind, list);
            res.trackId = streamId + "_" + kind;
            if (tiny && "video".equals(kind)) {
                res.tinyTrackId = streamId + "_tiny_" + kind;
            }
            if (!list.contains(res)) {
                list.add(res);
            }
        }
        room(roomId).put(userId, list);
        return toJson(list, streamId);
    }

    /** Another member stops publishing stream "userId_tag"; returns the resources it had. */
    public JSONArray unpublish(String roomId, String userId, String tag) throws JSONException {
        String streamId = userId + "_" + tag;
        List<Resource> list = new ArrayList<>(getResources(roomId, userId));
        JSONArray removed = toJson(list, streamId);
        List<Resource> kept = new ArrayList<>();
        for (Resource res : list) {
            if (!res.streamId.equals(streamId)) {
                kept.add(res);
            }
        }
        room(roomId).put(userId, kept);
        return removed;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Call call = new Call(path, exchange.getRequestURI().getRawQuery(), read(exchange.getRequestBody()));
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                call.headers.put(e.getKey(), e.getValue().get(0));
            }
        }
        calls.add(call);
        Handler handler = handlers.get(path);
        int status = 200;
        String reply;
        try {
            if (handler == null) {
                status = 404;
                reply = "";
            } else {
                JSONObject json = handler.handle(call);
                if (!json.has("resultCode")) {
                    json.put("resultCode", OK);
                }
                reply = json.toString();
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private JSONObject exchange(Call call) throws JSONException {
        JSONObject body = call.json();
        String token = body.optString("token", call.header("Token"));
        if (expiredTokens.contains(token)) {
            return new JSONObject().put("resultCode", String.valueOf(TOKEN_EXPIRED));
        }
        String roomId = call.header("RoomId");
        String userId = call.header("UserId");
        List<Section> offer = parse(body.getJSONObject("sdp").getString("sdp"));
        List<Resource> published = updatePublished(roomId, userId, offer, body.optJSONObject("resolutionInfo"));
        List<Resource> others = new ArrayList<>();
        for (Map.Entry<String, List<Resource>> e : room(roomId).entrySet()) {
            if (!e.getKey().equals(userId)) {
                others.addAll(e.getValue());
            }
        }
        List<String[]> sending = new ArrayList<>();
        JSONArray subscribe = body.optJSONArray("subscribeList");
        for (int i = 0; subscribe != null && i < subscribe.length(); i++) {
            JSONObject sub = subscribe.getJSONObject(i);
            for (Resource res : subscribable(userId)) {
                if (res.uri.equals(sub.optString("uri"))) {
                    String trackId = sub.optInt("simulcast") == SIMULCAST_TINY && res.tinyTrackId != null
                            ? res.tinyTrackId : res.trackId;
                    sending.add(new String[]{res.kind, res.streamId, trackId});
                }
            }
        }
        JSONObject sdp = new JSONObject().put("type", "answer").put("sdp", answer(offer, sending));
        JSONObject reply = new JSONObject().put("sdp", sdp).put("publishList", toJson(published, null));
        if ("2".equals(call.header("RoomType"))) {
            others.addAll(published);
            live.onExchange(roomId, others, reply);
        }
        return reply;
    }

    private JSONObject exit(Call call) {
        room(call.header("RoomId")).remove(call.header("UserId"));
        return new JSONObject();
    }

    private JSONObject resolutionChange(Call call) throws JSONException {
        JSONObject info = call.json().optJSONObject("resolutionInfo");
        for (Resource res : getResources(call.header("RoomId"), call.header("UserId"))) {
            JSONArray layers = info == null ? null : info.optJSONArray(res.streamId);
            if (layers != null && layers.length() > 0) {
                res.resolution = layers.getJSONObject(0).optString("resolution");
            }
        }
        return new JSONObject();
    }

    /**
     * The member's resources become the tracks its offer sends. A video stream announced as tiny
     * in resolutionInfo is the tiny layer of the published video stream whose id it extends.
     */
    private List<Resource> updatePublished(String roomId, String userId, List<Section> offer,
                                           JSONObject resolutionInfo) throws JSONException {
        List<Resource> old = getResources(roomId, userId);
        List<Resource> list = new ArrayList<>();
        List<String[]> tinyLayers = new ArrayList<>();
        for (Section section : offer) {
            if (!section.sends()) {
                continue;
            }
            for (String[] msid : section.msids) {
                JSONArray layers = resolutionInfo == null ? null : resolutionInfo.optJSONArray(msid[0]);
                JSONObject layer = layers == null || layers.length() == 0 ? null : layers.getJSONObject(0);
                if (layer != null && layer.optInt("simulcast") == SIMULCAST_TINY) {
                    tinyLayers.add(msid);
                    continue;
                }
                Resource res = resource(roomId, userId, msid[0], section.kind, old);
                res.trackId = msid[1];
                res.tinyTrackId = null;
                res.resolution = layer == null ? null : layer.optString("resolution");
                list.add(res);
            }
        }
        for (String[] msid : tinyLayers) {
            for (Resource res : list) {
                if ("video".equals(res.kind) && msid[0].startsWith(res.streamId)) {
                    res.tinyTrackId = msid[1];
                }
            }
        }
        room(roomId).put(userId, list);
        return list;
    }

    private Resource resource(String roomId, String userId, String streamId, String kind, List<Resource> old) {
        for (Resource res : old) {
            if (res.streamId.equals(streamId) && res.kind.equals(kind)) {
                return res;
            }
        }
        String prefix = userId + "_";
        String tag = streamId.startsWith(prefix) ? streamId.substring(prefix.length()) : streamId;
        return new Resource(userId, streamId, tag, kind, url + "/media/" + roomId + "/" + streamId + "/" + kind);
    }

    private Map<String, List<Resource>> room(String roomId) {
        return rooms.computeIfAbsent(String.valueOf(roomId), k -> new ConcurrentHashMap<>());
    }

    /** The other members' resources in every room: a member of a second room subscribes across rooms. */
    private List<Resource> subscribable(String userId) {
        List<Resource> list = new ArrayList<>();
        for (Map<String, List<Resource>> room : rooms.values()) {
            for (Map.Entry<String, List<Resource>> e : room.entrySet()) {
                if (!e.getKey().equals(userId)) {
                    list.addAll(e.getValue());
                }
            }
        }
        return list;
    }

    private static JSONArray toJson(List<Resource> list, String streamId) throws JSONException {
        JSONArray array = new JSONArray();
        for (Resource res : list) {
            if (streamId == null || res.streamId.equals(streamId)) {
                array.put(res.toJson());
            }
        }
        return array;
    }

    static final class Section {
        String kind;
        String mLine;
        String mid;
        String direction = "sendrecv";
        final List<String> codecLines = new ArrayList<>();
        final List<String[]> msids = new ArrayList<>();

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }

        void addMsid(String streamId, String trackId) {
            for (String[] msid : msids) {
                if (msid[1].equals(trackId)) {
                    return;
                }
            }
            msids.add(new String[]{streamId, trackId});
        }
    }

    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String raw : sdp.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section();
                current.kind = line.substring(2, line.indexOf(' '));
                current.mLine = line;
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:") || (line.startsWith("a=ssrc:") && line.contains(" msid:"))) {
                String[] parts = line.substring(line.indexOf("msid:") + 5).split(" ");
                if (parts.length >= 2) {
                    current.addMsid(parts[0], parts[1]);
                }
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                current.codecLines.add(line);
            }
        }
        return sections;
    }

    /**
     * Receives what each section sends; the tracks sent go, by kind, into the first section that
     * can receive them.
     */
    static String answer(List<Section> offer, List<String[]> sending) {
        StringBuilder sdp = new StringBuilder("v=0" + CRLF + "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1" + CRLF
                + "s=-" + CRLF + "t=0 0" + CRLF + "a=group:BUNDLE");
        for (Section section : offer) {
            sdp.append(' ').append(section.mid);
        }
        sdp.append(CRLF).append("a=msid-semantic: WMS").append(CRLF);
        Set<String> filled = new HashSet<>();
        long ssrc = 1000;
        for (Section section : offer) {
            List<String[]> tracks = new ArrayList<>();
            if (section.receives() && filled.add(section.kind)) {
                for (String[] track : sending) {
                    if (track[0].equals(section.kind)) {
                        tracks.add(track);
                    }
                }
            }
            boolean send = !tracks.isEmpty();
            String direction = send ? (section.sends() ? "sendrecv" : "sendonly")
                    : (section.sends() ? "recvonly" : "inactive");
            // This server opens no media transport, and every answer carries the same ICE
            // credentials and a fixed fingerprint that belongs to no certificate. In a real WebRTC
            // answer, the fingerprint must match the certificate its endpoint presents during the
            // DTLS handshake.
            sdp.append(section.mLine.replaceFirst("^m=(\\S+) \\S+", "m=$1 9")).append(CRLF)
                    .append("c=IN IP4 127.0.0.1").append(CRLF)
                    .append("a=ice-ufrag:mser").append(CRLF)
                    .append("a=ice-pwd:mediaserverstandinpwd0000").append(CRLF)
                    .append("a=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:")
                    .append("00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF").append(CRLF)
                    .append("a=setup:active").append(CRLF)
                    .append("a=mid:").append(section.mid).append(CRLF)
                    .append("a=").append(direction).append(CRLF)
                    .append("a=rtcp-mux").append(CRLF);
            for (String line : section.codecLines) {
                sdp.append(line).append(CRLF);
            }
            for (String[] track : tracks) {
                sdp.append("a=ssrc:").append(ssrc).append(" cname:mediaserver").append(CRLF)
                        .append("a=ssrc:").append(ssrc++).append(" msid:").append(track[1]).append(' ')
                        .append(track[2]).append(CRLF);
            }
        }
        return sdp.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
