// Stand-in for the Flutter engine's Dart executor; it plays the Dart side: it delivers Dart's method calls to
// the app's channel handlers and hands on each call the app invokes back to Dart, and the error reply ("error")
// to a call whose handler threw.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Unlike Flutter's DartExecutor, this one has no executeDartEntrypoint and runs no Dart code;
 * setDartListener and callApp exist only in this stub.
 */
public class DartExecutor implements BinaryMessenger {

    public interface DartListener {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, MethodCall call) {
        if (dartListener != null) {
            dartListener.onCall(channel, call);
        }
    }

    public void setDartListener(DartListener listener) {
        this.dartListener = listener;
    }

    public boolean callApp(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            });
        } catch (RuntimeException e) {
            // As Flutter's channel does, a handler that throws is answered with an error reply and the app goes on.
            invokeDart(channel, new MethodCall("error", method + " " + e.getMessage()));
        }
        return true;
    }
}
