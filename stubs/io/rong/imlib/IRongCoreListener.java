// Stand-in for the IM client SDK's listeners (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

public interface IRongCoreListener {

    interface ConnectionStatusListener {
        /**
         * Four statuses only; the SDK's enum has more, such as CONNECTING.
         */
        enum ConnectionStatus {
            CONNECTED,
            SIGN_OUT,
            KICKED_OFFLINE_BY_OTHER_CLIENT,
            NETWORK_UNAVAILABLE
        }
    }
}
