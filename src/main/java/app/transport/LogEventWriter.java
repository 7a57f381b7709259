package app.transport;

import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

/**
 * Adds events to the ClientConfig and serializes it. The LogContext in buffer is applied just
 * before serialization.
 */
public final class LogEventWriter implements LogEventBuilder {
    
    private final ClientConfig encoder;
    private LogContext buffer;
    private final int flags;

    /**
     * Starts with a fresh LogContext. setContext may replace it before toBytes runs.
     */
    private LogEventWriter(ClientConfig log, int position) {
        this.buffer = new LogContext();
        this.encoder = log;
        Preconditions.a();
        this.flags = position;
    }

    /**
     * getFlags() returns 0 for writers created here.
     */
    public static LogEventBuilder newInstance(ClientConfig log) {
        return new LogEventWriter(log, 0);
    }

    public static LogEventBuilder newInstanceWithFlags(ClientConfig log, int flags) {
        return new LogEventWriter(log, flags);
    }

    @Override
    public final LogEventBuilder addEvent(LogEvent logEvent) {
        encoder.f(logEvent);
        return this;
    }

    @Override
    public final LogEventBuilder setContext(LogContext context) {
        this.buffer = context;
        return this;
    }

    @Override
    public final String getNetworkOperatorName() {
        NetworkInfo log = encoder.j().f();
        if (log != null) {
            // Returns "NA" when there is no NetworkInfo or when its k() value fails TextChecks.b.
            if (!TextChecks.b(log.k())) {
                return Objects.requireNonNull(log.k());
            }
        }
        return "NA";
    }

    @Override
    public final byte[] toBytes(int format, boolean compressed) {
        // f receives true only for format 0, since 0 ^ 1 == 1. Format 1 gives 1 ^ 1 == 0, so f
        // receives false.
        buffer.f(1 == (format ^ 1));
        buffer.e(Boolean.FALSE);

        // The context's NetworkInfo goes to the encoder before either encoding branch below.
        NetworkInfo network = buffer.m();
        encoder.i(network);

        try {
            Preconditions.a();
            // Format 0 returns the UTF-8 bytes of the String built by JsonDataEncoderBuilder. Any
            // other format goes through ProtobufEncoder.
            if (format == 0) {
                return new JsonDataEncoderBuilder().configureWith(LogEventEncoder.a).ignoreNullValues(true).build().encode(encoder.j()).getBytes("utf-8");
            }

            ProtobufEncoder.Builder buf = new ProtobufEncoder.Builder();
            LogEventEncoder.a.configure(buf);
            return buf.build().encode(encoder.j());
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e);
        }
    }

    @Override
    public final int getFlags() {
        return flags;
    }
}
