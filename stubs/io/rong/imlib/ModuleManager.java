// Stand-in for the IM client SDK's message routing (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {
    private static final List<MessageRouter> ROUTERS = new CopyOnWriteArrayList<>();

    /** A router that takes a message (returns true) keeps it from the client's receive listeners. */
    public interface MessageRouter {
        boolean onReceived(Message message);
    }

    public static void addMessageRouter(MessageRouter router) {
        if (router != null && !ROUTERS.contains(router)) {
            ROUTERS.add(router);
        }
    }

    public static void removeMessageRouter(MessageRouter router) {
        ROUTERS.remove(router);
    }

    static boolean routeMessage(Message message) {
        boolean taken = false;
        for (MessageRouter router : ROUTERS) {
            taken |= router.onReceived(message);
        }
        return taken;
    }
}
