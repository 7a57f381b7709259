// Stand-in for the Flutter embedding's StandardMethodCodec (no registry serves Flutter): a method call is
// [method, arguments]; a reply is [0, result], [1, code, message, details], or empty for notImplemented.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    public ByteBuffer encodeMethodCall(MethodCall call) {
        // Flutter's codec writes a call as two consecutive values, and an envelope as a raw flag
        // byte before its values, not as one encoded List as here.
        return codec.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        List<?> call = (List<?>) codec.decodeMessage(message);
        return new MethodCall((String) call.get(0), call.get(1));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return codec.encodeMessage(Arrays.asList(0, result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return codec.encodeMessage(Arrays.asList(1, code, message, details));
    }

    /** Returns the success value, or throws FlutterException for an error envelope. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> reply = (List<?>) codec.decodeMessage(envelope);
        if (((Integer) reply.get(0)) == 0) {
            return reply.get(1);
        }
        throw new FlutterException((String) reply.get(1), (String) reply.get(2), reply.get(3));
    }
}
