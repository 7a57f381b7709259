package app.transport;

import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.encoders.proto.ProtobufEncoder;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

/**
 * Adds events to the ClientConfig and serializes it. The LogContext in context is applied just
 * before serialization.
 */
public final class LogEventWriter implements LogEventBuilder {
    
    private final ClientConfig clientConfig;
    private LogContext context;
    private final int flags;

    /**
     * Starts with a fresh LogContext. setContext may replace it before toBytes runs.
     */
    private LogEventWriter(ClientConfig clientConfig, int flags) {
        this.context = new LogContext();
        this.clientConfig = clientConfig;
        Preconditions.checkNotMainThread();
        this.flags = flags;
    }

    /**
     * getFlags() returns 0 for writers created here.
     */
    public static LogEventBuilder newInstance(ClientConfig clientConfig) {
        return new LogEventWriter(clientConfig, 0);
    }

    public static LogEventBuilder newInstanceWithFlags(ClientConfig clientConfig, int flags) {
        return new LogEventWriter(clientConfig, flags);
    }

    @Override
    public final LogEventBuilder addEvent(LogEvent logEvent) {
        clientConfig.addEvent(logEvent);
        return this;
    }

    @Override
    public final LogEventBuilder setContext(LogContext context) {
        this.context = context;
        return this;
    }

    @Override
    public final String getNetworkOperatorName() {
        NetworkInfo networkInfo = clientConfig.build().getNetworkInfo();
        if (networkInfo != null) {
            // Returns "NA" when there is no NetworkInfo or when its getOperatorName() value fails
            // TextChecks.isEmpty.
            if (!TextChecks.isEmpty(networkInfo.getOperatorName())) {
                return Objects.requireNonNull(networkInfo.getOperatorName());
            }
        }
        return "NA";
    }

    @Override
    public final byte[] toBytes(int format, boolean compressed) {
        // setIsJson receives true only for format 0, since 0 ^ 1 == 1. Format 1 gives 1 ^ 1 == 0,
        // so setIsJson receives false.
        context.setIsJson(1 == (format ^ 1));
        context.setFlag(Boolean.FALSE);

        // The context's NetworkInfo goes to the ClientConfig before either encoding branch below.
        clientConfig.setNetworkInfo(context.toNetworkInfo());

        try {
            Preconditions.checkNotMainThread();
            // Format 0 returns the UTF-8 bytes of the String built by JsonDataEncoderBuilder. Any
            // other format goes through ProtobufEncoder.
            if (format == 0) {
                return new JsonDataEncoderBuilder().configureWith(LogEventEncoder.INSTANCE).ignoreNullValues(true).build().encode(clientConfig.build()).getBytes("utf-8");
            }

            ProtobufEncoder.Builder buf = new ProtobufEncoder.Builder();
            LogEventEncoder.INSTANCE.configure(buf);
            return buf.build().encode(clientConfig.build());
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e);
        }
    }

    @Override
    public final int getFlags() {
        return flags;
    }
}
