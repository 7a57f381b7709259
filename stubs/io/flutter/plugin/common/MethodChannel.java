// Stand-in for the Flutter embedding's MethodChannel (no registry serves Flutter): carries method calls
// between a Java handler and the Dart side over a BinaryMessenger, with StandardMethodCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    /**
     * The codec is fixed here, whereas Flutter's MethodChannel also has a constructor that takes
     * any MethodCodec.
     */
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> {
                    if (reply == null) {
                        callback.notImplemented();
                        return;
                    }
                    try {
                        callback.success(codec.decodeEnvelope(reply));
                    } catch (FlutterException e) {
                        callback.error(e.code, e.getMessage(), e.details);
                    }
                });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            AtomicBoolean done = new AtomicBoolean();
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        submit(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        submit(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        submit(null);
                    }

                    private void submit(ByteBuffer envelope) {
                        if (done.getAndSet(true)) {
                            throw new IllegalStateException("Reply already submitted");
                        }
                        reply.reply(envelope);
                    }
                });
            } catch (RuntimeException e) {
                if (!done.getAndSet(true)) {
                    // Flutter's channel answers a thrown exception with an error envelope that
                    // also carries the stack trace; this stub sends only the code and message.
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
