/*
 * Fluent contract: addEvent and setContext return a builder so calls can chain, and toBytes then
 * gives the serialized bytes for the format and compression flag passed in.
 */
package app.transport;

/**
 * Collects LogEvents into a ClientConfig and serializes it: format 0 as JSON, any other as
 * protobuf.
 */
public interface LogEventBuilder {

    LogEventBuilder addEvent(LogEvent logEvent);

    LogEventBuilder setContext(LogContext context);

    String getNetworkOperatorName();

    byte[] toBytes(int format, boolean compressed);

    int getFlags();
}
