// Stand-in for the Flutter engine's messenger between the app's channels and the Dart side.
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries encoded ByteBuffer messages instead.
 */
public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeDart(String channel, MethodCall call);
}
