/*
 * Immutable holder of two boxed integers; the constructor checks neither, so either may be null,
 * and the getters return them unchanged.
 */
package app.transport;

/**
 * A measured metric, getMetric(), and its result, getResult().
 */
public final class MetricResult {
    private final Integer metric;
    private final Integer result;

    public MetricResult(Integer metric, Integer result) {
        this.metric = metric;
        this.result = result;
    }

    final Integer getMetric() {
        return metric;
    }

    final Integer getResult() {
        return result;
    }
}
