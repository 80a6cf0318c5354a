// Stand-in for the IM client SDK's extension-module hook (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.Collections;
import java.util.List;

public interface IMLibExtensionModule {

    default List<Class<? extends MessageContent>> getMessageTypes() {
        return Collections.emptyList();
    }

    default void onLogin(String userId, String token) {}

    default void onConnectionStatusChanged(ConnectionStatus status) {}

    default void onReceivedMessage(Message message) {}
}
