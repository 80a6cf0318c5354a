// Stand-in for the IM client SDK's client (io.rong.imlib), connected to the in-process ImServer.
package io.rong.imlib;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * The app's own member of the in-process IM server. Received messages go to the message routers
 * and the extension modules, status changes to the extension modules, on the server's background
 * thread.
 */
public class RongCoreClient {
    private static final RongCoreClient INSTANCE = new RongCoreClient();

    private volatile Connection connection;

    private RongCoreClient() {}

    public static RongCoreClient getInstance() {
        return INSTANCE;
    }

    public void connect(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is empty");
        }
        Connection old = connection;
        if (old != null) {
            ImServer.get().detach(old.userId, old);
        }
        Connection current = new Connection(userId);
        connection = current;
        ImServer.get().attach(userId, current);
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




    public void sendMessage(
            Conversation.ConversationType type,
            String targetId,
            MessageContent content,
            String pushContent,
            String pushData,
            IRongCoreCallback.ISendMessageCallback callback) {
        ImServer.get().send(getCurrentUserId(), type, targetId, content, callback);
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
