// Stand-in for the IM client SDK's extension-module registry (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import android.util.Log;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Modules are created by class name through their public no-arg constructor. Those that are
 * {@link IMLibExtensionModule}s get their message types registered and are told of login,
 * connection status and every received message, always on the IM background thread (also the
 * login of an already connected client, right after registration).
 */
public class IMLibExtensionModuleManager {
    private static final String TAG = "IMLibExtensionModule";
    private static final IMLibExtensionModuleManager INSTANCE = new IMLibExtensionModuleManager();

    private final List<IMLibExtensionModule> modules = new CopyOnWriteArrayList<>();

    private IMLibExtensionModuleManager() {}

    public static IMLibExtensionModuleManager getInstance() {
        return INSTANCE;
    }

    public void registerModulesByName(List<String> names) {
        if (names == null) {
            return;
        }
        for (String name : names) {
            Object instance;
            try {
                instance = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.e(TAG, "cannot create module " + name, e);
                continue;
            }
            if (!(instance instanceof IMLibExtensionModule)) {
                Log.w(TAG, name + " is not an extension module");
                continue;
            }
            register((IMLibExtensionModule) instance);
        }
    }

    private void register(IMLibExtensionModule module) {
        for (IMLibExtensionModule registered : modules) {
            if (registered.getClass() == module.getClass()) {
                return;
            }
        }
        List<Class<? extends MessageContent>> types = module.getMessageTypes();
        if (types != null) {
            for (Class<? extends MessageContent> type : types) {
                ImServer.get().registerMessageType(type);
            }
        }
        modules.add(module);
        final String userId = RongCoreClient.getInstance().getCurrentUserId();
        if (userId != null) {
            ImServer.get().post(() -> {
                if (userId.equals(RongCoreClient.getInstance().getCurrentUserId())) {
                    module.onLogin(userId, "im-" + userId);
                    module.onConnectionStatusChanged(ConnectionStatus.CONNECTED);
                }
            });
        }
    }

    void onLogin(String userId, String token) {
        for (IMLibExtensionModule module : modules) {
            module.onLogin(userId, token);
        }
    }

    void onConnectionStatusChanged(ConnectionStatus status) {
        for (IMLibExtensionModule module : modules) {
            module.onConnectionStatusChanged(status);
        }
    }

    void onReceivedMessage(Message message) {
        for (IMLibExtensionModule module : modules) {
            module.onReceivedMessage(message);
        }
    }
}
