/*
 * Sends method calls to the plug-ins' channels as Dart would, and queues the calls the Java side
 * makes to Dart, answering each with a null success. Each call's reply lands on its own queue, so
 * send can start several calls before answer reads them. await is the single waiting loop for
 * replies, received calls and other tests' queues, and it advances the main looper while it waits
 * so that replies posted there are delivered.
 */
package com.renmedex.scanprint;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/**
 * The Dart side's part, for the console and the tests: it calls the plug-ins' channels through the stand-in
 * engine's Dart end and keeps the calls the Java side makes to Dart. While it waits, the main looper runs
 * and its clock follows the real one.
 */
public final class DartSide {
    /**
     * Both sentinels are compared by identity, and their toString names them in the console's
     * output.
     */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };
    public static final Object NO_REPLY = new Object() {
        @Override
        public String toString() {
            return "(no reply)";
        }
    };

    /** An error reply. */
    public static final class Error {
        public final String code;
        public final String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "error " + code + ": " + message;
        }
    }

    /** A call the Java side made to Dart. */
    public static final class Received {
        public final String channel;
        public final MethodCall call;

        Received(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    private final BinaryMessenger dart;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    public DartSide(FlutterEngine engine) {
        dart = engine.getDartExecutor().dartSideForTesting();
        engine.getDartExecutor().setDartListenerForTesting((channel, message, reply) -> {
            // Every message to Dart is decoded as a standard method call and answered at once with
            // a null success envelope.
            received.add(new Received(channel, StandardMethodCodec.INSTANCE.decodeMethodCall(message)));
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
        });
    }

    /** Calls a method on a channel and returns the success value, an Error, NOT_IMPLEMENTED or NO_REPLY. */
    public Object call(String channel, String method, Object arguments, long timeoutMillis) {
        return answer(send(channel, method, arguments), timeoutMillis);
    }

    /** Calls a method on a channel without waiting; answer(queue, timeout) reads its reply later. */
    public BlockingQueue<Object> send(String channel, String method, Object arguments) {
        // This queue belongs to this call alone, so replies to calls that are in flight at the
        // same time can't mix.
        BlockingQueue<Object> reply = new LinkedBlockingQueue<>();
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A LinkedBlockingQueue refuses null, so a null success is queued as
                // DartSide.class and turned back into null by answer.
                reply.add(result == null ? DartSide.class : result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.add(new Error(errorCode, errorMessage));
            }

            @Override
            public void notImplemented() {
                reply.add(NOT_IMPLEMENTED);
            }
        });
        return reply;
    }

    /** The reply that send's queue gets: the success value, an Error, NOT_IMPLEMENTED or NO_REPLY. */
    public static Object answer(BlockingQueue<Object> reply, long timeoutMillis) {
        Object value = await(reply, timeoutMillis);
        // An empty queue at the timeout becomes NO_REPLY, which keeps a missing reply apart from a
        // null success.
        return value == null ? NO_REPLY : value == DartSide.class ? null : value;
    }

    /** The next call the Java side makes to Dart, or null when none comes in time. */
    public Received awaitCall(long timeoutMillis) {
        return await(received, timeoutMillis);
    }

    /**
     * Polls every 5 ms until an item arrives or the time is up, and returns null on timeout or
     * interrupt. After each sleep the main looper idles for the real time that passed, say 6 ms,
     * so tasks posted to it, delayed ones included, run when due. A timeout of zero or less polls
     * once without idling.
     */
    public static <T> T await(BlockingQueue<T> queue, long timeoutMillis) {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        T value;
        while ((value = queue.poll()) == null && last < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is kept for the caller, which sees the null as a timeout.
                Thread.currentThread().interrupt();
                return null;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return value;
    }
}
