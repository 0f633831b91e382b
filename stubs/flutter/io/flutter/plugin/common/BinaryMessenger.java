// Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served): method calls pass as they
// are, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's version takes a BinaryMessageHandler here, and its send takes a ByteBuffer.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
