// Stand-in for Flutter's DartExecutor (Flutter's engine is not served). It is the messenger between
// Android and Dart: it keeps each channel's handler, so that whoever plays Dart can send calls in,
// and hands what Android invokes on Dart to that player.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Who plays Dart: receives the methods that Android invokes on a channel. */
    public interface Dart {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private Dart dart;

    public BinaryMessenger getBinaryMessenger() {
        // Returns itself, where Flutter's DartExecutor returns a separate messenger.
        return this;
    }

    public void setDart(Dart dart) {
        this.dart = dart;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (dart != null) {
            dart.onCall(channel, call);
        }
    }

    /** A call from Dart on a channel; one without a handler is not implemented, as in Flutter. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
