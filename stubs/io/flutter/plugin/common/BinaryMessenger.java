// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine cannot run here).
// Native code registers channel handlers on it; its "Dart side" (sendToNative, invokedByNative)
// lets a caller send a method call on a channel and read the reply, and see what native code invoked.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here, not Flutter's interface; it routes whole method calls by channel name instead of
 * encoded byte messages.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> invokedByNative = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    void receiveFromNative(String channel, MethodCall call) {
        synchronized (invokedByNative) {
            invokedByNative.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
        }
    }

    /** Dart side: calls method on channel; the reply arrives in the returned Reply, now or later. */
    public Reply sendToNative(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // As the real embedding does with an exception the handler does not catch.
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** Dart side: the calls native code sent on channel, oldest first. */
    public List<MethodCall> invokedByNative(String channel) {
        synchronized (invokedByNative) {
            return new ArrayList<>(invokedByNative.getOrDefault(channel, new ArrayList<>()));
        }
    }

    /** A reply as Dart receives it. */
    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override public void success(Object result) { this.result = result; replied = true; }

        @Override public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            replied = true;
        }

        @Override public void notImplemented() { notImplemented = true; replied = true; }
    }
}
