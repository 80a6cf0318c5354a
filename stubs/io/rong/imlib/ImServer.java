// Stand-in for the IM server behind the IM client SDK, in-process; a run drives the other members through it.
package io.rong.imlib;

import android.util.Log;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connected members by user id, the members of each room conversation and the message
 * types (object name to class). A message travels as its object name and encoded bytes and is
 * decoded for each receiver through the registered class's byte[] constructor. Deliveries and
 * callbacks run on one background thread, signalling replies on another.
 */
public final class ImServer {
    private static final String TAG = "ImServer";
    public static final String MEDIA_SERVER_PROPERTY = "rong.im.mediaServer";
    public static final String DEFAULT_MEDIA_SERVER = "http://127.0.0.1";
    /** The host that clients name for this in-process server in their statistics. */
    public static final String HOST = "im-server";
    private static final int ENGINE_RTC = 4;
    private static final int MAX_STREAM_COUNT = 30;

    private static final ImServer INSTANCE = new ImServer();

    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> rooms = new ConcurrentHashMap<>();
    private final Map<String, Class<? extends MessageContent>> messageTypes = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-server");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService signalExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-server-signal");
        t.setDaemon(true);
        return t;
    });
    private volatile SignalHandler signalHandler;
    private volatile String mediaServer;
    private volatile String[] backupMediaServers = new String[0];

    /** Answers RTC signalling requests; without one every request fails with NOT_IMPLEMENTED. */
    public interface SignalHandler {
        void onSignal(
                String userId,
                String roomId,
                String signalName,
                boolean flag,
                byte[] data,
                IRongCoreCallback.ResultCallback<byte[]> callback);
    }

    interface ClientSink {
        void onMessage(Message message);

        void onStatus(ConnectionStatus status);

        void onRoomEvent(byte[] data);
    }

    private ImServer() {}

    public static ImServer get() {
        return INSTANCE;
    }

    /** Forgets members, rooms, the signal handler and the media server setting; types stay. */
    public void reset() {
        members.clear();
        rooms.clear();
        signalHandler = null;
        mediaServer = null;
        backupMediaServers = new String[0];
    }

    /** The media server the navigation names, and the backup hosts it lists after it. */
    public void setMediaServer(String url, String... backups) {
        mediaServer = url;
        backupMediaServers = backups;
    }

    public void setSignalHandler(SignalHandler handler) {
        signalHandler = handler;
    }

    public String getVoIPInfo() {
        String server = mediaServer != null
                ? mediaServer : System.getProperty(MEDIA_SERVER_PROPERTY, DEFAULT_MEDIA_SERVER);
        try {
            JSONObject engine = new JSONObject();
            engine.put("engineType", ENGINE_RTC);
            engine.put("mediaServer", server);
            engine.put("maxStreamCount", MAX_STREAM_COUNT);
            if (backupMediaServers.length > 0) {
                engine.put("backupMediaServer", new JSONArray(java.util.Arrays.asList(backupMediaServers)));
            }
            return new JSONObject().put("callEngine", new JSONArray().put(engine)).toString();
        } catch (JSONException e) {
            Log.e(TAG, "getVoIPInfo " + e.getMessage());
            return null;
        }
    }

    public void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        try {
            type.getConstructor(byte[].class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no byte[] constructor", e);
        }
        messageTypes.put(tag.value(), type);
    }

    /** Connects a member driven by the run; an app client with the same id is kicked off. */
    public Member connect(String userId) {
        return attach(userId, null);
    }

    public Member getMember(String userId) {
        return userId == null ? null : members.get(userId);
    }

    public void disconnect(String userId) {
        Member member = members.remove(userId);
        if (member != null && member.sink != null) {
            post(() -> member.sink.onStatus(ConnectionStatus.SIGN_OUT));
        }
    }

    /** The member's link drops and comes back: its client sees NETWORK_UNAVAILABLE, then CONNECTED. */
    public void relink(String userId) {
        Member member = getMember(userId);
        if (member != null && member.sink != null) {
            post(() -> member.sink.onStatus(ConnectionStatus.NETWORK_UNAVAILABLE));
            post(() -> member.sink.onStatus(ConnectionStatus.CONNECTED));
        }
    }

    public void kick(String userId) {
        Member member = members.remove(userId);
        if (member != null && member.sink != null) {
            post(() -> member.sink.onStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT));
        }
    }

    public void joinRoom(String roomId, String userId) {
        Set<String> set = rooms.computeIfAbsent(roomId, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        set.add(userId);
    }

    public void leaveRoom(String roomId, String userId) {
        Set<String> set = rooms.get(roomId);
        if (set != null) {
            set.remove(userId);
        }
    }

    public List<String> getRoomMembers(String roomId) {
        Set<String> set = rooms.get(roomId);
        if (set == null) {
            return new ArrayList<>();
        }
        synchronized (set) {
            return new ArrayList<>(set);
        }
    }

    /**
     * Hands a message in its wire form (object name and encoded bytes) to one connected member, as
     * if the server sent it; the member's view of the conversation is (type, targetId).
     */
    public boolean deliver(
            String toUserId,
            Conversation.ConversationType type,
            String targetId,
            String senderUserId,
            String objectName,
            byte[] data) {
        return deliver(toUserId, type, targetId, senderUserId, objectName, data,
                UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    /** Hands a message to every member of the room conversation except the excluded user. */
    public void deliverToRoom(
            String roomId, String senderUserId, String objectName, byte[] data, String excludeUserId) {
        deliverToRoom(roomId, senderUserId, objectName, data, excludeUserId,
                UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    private void deliverToRoom(
            String roomId,
            String senderUserId,
            String objectName,
            byte[] data,
            String excludeUserId,
            String uId,
            long sentTime) {
        for (String userId : getRoomMembers(roomId)) {
            if (!userId.equals(excludeUserId)) {
                deliver(userId, Conversation.ConversationType.RTC_ROOM, roomId, senderUserId, objectName, data,
                        uId, sentTime);
            }
        }
    }

    private boolean deliver(
            String toUserId,
            Conversation.ConversationType type,
            String targetId,
            String senderUserId,
            String objectName,
            byte[] data,
            String uId,
            long sentTime) {
        Member member = getMember(toUserId);
        if (member == null) {
            return false;
        }
        MessageContent content = decode(objectName, data);
        if (content == null) {
            return false;
        }
        Message message = new Message(type, targetId, senderUserId, objectName, content, uId, sentTime);
        post(() -> member.receive(message));
        return true;
    }

    public void pushRoomEvent(String userId, byte[] data) {
        Member member = getMember(userId);
        if (member != null && member.sink != null) {
            post(() -> member.sink.onRoomEvent(data));
        }
    }

    Member attach(String userId, ClientSink sink) {
        Member member = new Member(userId, sink);
        Member old = members.put(userId, member);
        if (old != null && old.sink != null && old.sink != sink) {
            post(() -> old.sink.onStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT));
        }
        if (sink != null) {
            post(() -> sink.onStatus(ConnectionStatus.CONNECTED));
        }
        return member;
    }

    void detach(String userId, ClientSink sink) {
        Member member = members.get(userId);
        if (member != null && member.sink == sink) {
            members.remove(userId);
        }
        post(() -> sink.onStatus(ConnectionStatus.SIGN_OUT));
    }

    Message send(
            String senderUserId,
            Conversation.ConversationType type,
            String targetId,
            MessageContent content,
            IRongCoreCallback.ISendMessageCallback callback) {
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        byte[] data = tag == null ? null : content.encode();
        String objectName = tag == null ? null : tag.value();
        Message message = new Message(type, targetId, senderUserId, objectName, content,
                UUID.randomUUID().toString(), System.currentTimeMillis());
        IRongCoreEnum.CoreErrorCode error = null;
        if (senderUserId == null || getMember(senderUserId) == null) {
            error = IRongCoreEnum.CoreErrorCode.NOT_CONNECTED;
        } else if (data == null || type == null || targetId == null) {
            error = IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR;
        }
        final IRongCoreEnum.CoreErrorCode failure = error;
        post(() -> {
            if (callback != null) {
                callback.onAttached(message);
            }
            if (failure != null) {
                if (callback != null) {
                    callback.onError(message, failure);
                }
                return;
            }
            if (type == Conversation.ConversationType.PRIVATE) {
                deliver(targetId, type, senderUserId, senderUserId, objectName, data,
                        message.getUId(), message.getSentTime());
            } else {
                deliverToRoom(targetId, senderUserId, objectName, data, senderUserId,
                        message.getUId(), message.getSentTime());
            }
            if (callback != null) {
                post(() -> callback.onSuccess(message));
            }
        });
        return message;
    }

    void signal(
            String userId,
            String roomId,
            String signalName,
            boolean flag,
            byte[] data,
            IRongCoreCallback.ResultCallback<byte[]> callback) {
        signalExecutor.execute(() -> {
            SignalHandler handler = signalHandler;
            try {
                if (userId == null || getMember(userId) == null) {
                    if (callback != null) {
                        callback.onError(IRongCoreEnum.CoreErrorCode.NOT_CONNECTED);
                    }
                } else if (handler == null) {
                    if (callback != null) {
                        callback.onError(IRongCoreEnum.CoreErrorCode.NOT_IMPLEMENTED);
                    }
                } else {
                    handler.onSignal(userId, roomId, signalName, flag, data, callback);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "signal " + signalName + " failed", e);
                if (callback != null) {
                    callback.onError(IRongCoreEnum.CoreErrorCode.UNKNOWN);
                }
            }
        });
    }

    void post(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "callback failed", e);
            }
        });
    }

    private MessageContent decode(String objectName, byte[] data) {
        Class<? extends MessageContent> type = objectName == null ? null : messageTypes.get(objectName);
        if (type == null) {
            Log.w(TAG, "unregistered message type " + objectName);
            return null;
        }
        try {
            return type.getConstructor(byte[].class).newInstance((Object) data);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "decode " + objectName + " failed", e);
            return null;
        }
    }

    /** A connected member; those the run drives record what they receive. */
    public static final class Member {
        private final String userId;
        private final ClientSink sink;
        private final List<Message> received = new ArrayList<>();

        Member(String userId, ClientSink sink) {
            this.userId = userId;
            this.sink = sink;
        }

        public String getUserId() {
            return userId;
        }

        public Message sendMessage(
                Conversation.ConversationType type,
                String targetId,
                MessageContent content,
                IRongCoreCallback.ISendMessageCallback callback) {
            return INSTANCE.send(userId, type, targetId, content, callback);
        }



        /**
         * Waits for the oldest received message with this object name (any when null), removes it
         * from the record and returns it; null after the timeout.
         */
        public Message takeMessage(String objectName, long timeoutMs) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            synchronized (received) {
                while (true) {
                    for (Message message : received) {
                        if (objectName == null || objectName.equals(message.getObjectName())) {
                            received.remove(message);
                            return message;
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    received.wait(left);
                }
            }
        }

        void receive(Message message) {
            if (sink != null) {
                sink.onMessage(message);
                return;
            }
            synchronized (received) {
                received.add(message);
                received.notifyAll();
            }
        }
    }
}
