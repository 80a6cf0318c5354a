// Stand-in for the IM client SDK's listeners (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCoreListener {

    interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            CONNECTED,
            SIGN_OUT,
            KICKED_OFFLINE_BY_OTHER_CLIENT,
            NETWORK_UNAVAILABLE
        }
    }

    interface OnReceiveMessageListener {
        void onReceived(Message message);
    }
}
