// Stand-in for the IM client SDK's client (io.rong.imlib), connected to the in-process ImServer.
package io.rong.imlib;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.stats.StatsDataManager;

/**
 * The app's own member of the in-process IM server. Received messages go to the message routers
 * and the extension modules, status changes to the extension modules, on the server's background
 * thread. Its statistics (navigation, connection, sent messages with their durations) go to
 * StatsDataManager, started with the client.
 */
public class RongCoreClient {
    private static final RongCoreClient INSTANCE = new RongCoreClient();

    private volatile Connection connection;

    private RongCoreClient() {
        StatsDataManager.getInstance().start();
    }

    public static RongCoreClient getInstance() {
        return INSTANCE;
    }

    /**
     * This stub connects at once by user id, throws on an empty id and reports no result, unlike
     * the SDK, whose connect takes a token and reports success or failure through a callback.
     */
    public void connect(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is empty");
        }
        long begin = System.currentTimeMillis();
        String navi = ImServer.get().getVoIPInfo();
        StatsDataManager.getInstance().recordNavi(navi != null, ImServer.HOST, since(begin));
        begin = System.currentTimeMillis();
        Connection old = connection;
        if (old != null) {
            ImServer.get().detach(old.userId, old);
        }
        Connection current = new Connection(userId);
        connection = current;
        ImServer.get().attach(userId, current);
        StatsDataManager.getInstance().recordCmp(true, ImServer.HOST, since(begin));
    }

    private static int since(long begin) {
        return (int) (System.currentTimeMillis() - begin);
    }

    public void disconnect() {
        Connection current = connection;
        connection = null;
        if (current != null) {
            ImServer.get().detach(current.userId, current);
        }
    }

    public String getCurrentUserId() {
        Connection current = connection;
        return current == null ? null : current.userId;
    }

    public void registerMessageType(Class<? extends MessageContent> type) {
        ImServer.get().registerMessageType(type);
    }




    /**
     * pushContent and pushData are ignored in this stub, unlike the SDK, which uses them as the
     * push notification's text and extra data for receivers who are offline.
     */
    public void sendMessage(
            Conversation.ConversationType type,
            String targetId,
            MessageContent content,
            String pushContent,
            String pushData,
            IRongCoreCallback.ISendMessageCallback callback) {
        long begin = System.currentTimeMillis();
        ImServer.get().send(getCurrentUserId(), type, targetId, content, new IRongCoreCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
                if (callback != null) {
                    callback.onAttached(message);
                }
            }

            @Override
            public void onSuccess(Message message) {
                StatsDataManager.getInstance().recordSendMsg(true, since(begin));
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(Message message, IRongCoreEnum.CoreErrorCode errorCode) {
                StatsDataManager.getInstance().recordSendMsg(false, since(begin));
                if (callback != null) {
                    callback.onError(message, errorCode);
                }
            }
        });
    }

    boolean isConnected() {
        return connection != null;
    }

    private final class Connection implements ImServer.ClientSink {
        final String userId;

        Connection(String userId) {
            this.userId = userId;
        }

        @Override
        public void onMessage(Message message) {
            if (connection != this) {
                return;
            }
            ModuleManager.routeMessage(message);
            IMLibExtensionModuleManager.getInstance().onReceivedMessage(message);
        }

        @Override
        public void onStatus(ConnectionStatus status) {
            if (status == ConnectionStatus.CONNECTED) {
                if (connection != this) {
                    return;
                }
                IMLibExtensionModuleManager.getInstance().onLogin(userId, "im-" + userId);
            } else if (status != ConnectionStatus.NETWORK_UNAVAILABLE && connection == this) {
                connection = null;
            }
            IMLibExtensionModuleManager.getInstance().onConnectionStatusChanged(status);
        }

        @Override
        public void onRoomEvent(byte[] data) {
            if (connection == this) {
                IMLibRTCClient.getInstance().onRoomEvent(data);
            }
        }
    }
}
