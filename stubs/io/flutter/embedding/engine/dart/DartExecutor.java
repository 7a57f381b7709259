// Stand-in for the Flutter embedding's DartExecutor (no registry serves Flutter). It is the platform end of
// the messenger; dartSideForTesting() is the Dart end, which the console (the Dart side's part) and tests use.
// A message to an end with no handler on its channel is answered null, which a MethodChannel reads as
// notImplemented.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartSide = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            deliver(platformHandlers.get(channel), message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            put(dartHandlers, channel, handler);
        }
    };
    private volatile DartListener dartListener;

    /** The Dart end's catch-all: it receives what Java sends on a channel that has no Dart handler. */
    public interface DartListener {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    public void setDartListenerForTesting(DartListener listener) {
        dartListener = listener;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public BinaryMessenger dartSideForTesting() {
        return dartSide;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
        BinaryMessageHandler handler = dartHandlers.get(channel);
        DartListener listener = dartListener;
        if (handler == null && listener != null) {
            handler = (m, r) -> listener.onMessage(channel, m, r);
        }
        // Delivery here is synchronous: the handler runs inside send and may reply before send
        // returns, whereas Flutter passes the message through the engine and the reply arrives
        // later on the main thread.
        deliver(handler, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(platformHandlers, channel, handler);
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(BinaryMessageHandler handler, ByteBuffer message, BinaryReply callback) {
        BinaryReply reply = callback == null ? r -> { } : callback;
        if (handler == null) {
            reply.reply(null);
            return;
        }
        AtomicBoolean replied = new AtomicBoolean();
        handler.onMessage(message, r -> {
            if (replied.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            reply.reply(r);
        });
    }
}
