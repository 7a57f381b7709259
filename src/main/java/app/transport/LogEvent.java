/*
 * Immutable pair of an SdkInfo and a MetricResult that the encoder reads field by field; the
 * constructor checks neither for null.
 */
package app.transport;

/**
 * One logged event: the SDK that sent it and the result it measured.
 */
public final class LogEvent {
    final SdkInfo sdkInfo;
    final MetricResult metricResult;

    public LogEvent(SdkInfo sdkInfo, MetricResult metricResult) {
        this.sdkInfo = sdkInfo;
        this.metricResult = metricResult;
    }
}
