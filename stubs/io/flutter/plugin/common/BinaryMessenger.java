// Stand-in for Flutter's BinaryMessenger: a call passes as an object between the native end and the
// Dart end of a named channel. The Dart end is what the start and the tests use.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * The Dart end: receives each call that the native side invokes, with its channel's name.
     */
    public BiConsumer<String, MethodCall> dartListener = (channel, call) -> {
    };

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * The Dart end: sends a call to the native handler of a channel. A RuntimeException in the
     * handler is answered as an error, as Flutter does.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Here the message is e.toString() and the details are null, while Flutter replies
            // with the exception's message and its stack trace.
            result.error("error", e.toString(), null);
        }
    }
}
