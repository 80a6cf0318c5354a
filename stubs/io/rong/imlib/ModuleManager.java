// Stand-in for the IM client SDK's message routing (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {
    private static final List<MessageRouter> ROUTERS = new CopyOnWriteArrayList<>();

    public interface MessageRouter {
        void onReceived(Message message);
    }

    public static void addMessageRouter(MessageRouter router) {
        if (router != null && !ROUTERS.contains(router)) {
            ROUTERS.add(router);
        }
    }

    public static void removeMessageRouter(MessageRouter router) {
        ROUTERS.remove(router);
    }

    static void routeMessage(Message message) {
        for (MessageRouter router : ROUTERS) {
            router.onReceived(message);
        }
    }
}
