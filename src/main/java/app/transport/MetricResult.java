package app.transport;

/**
 * A measured metric, a(), and its result, b().
 */
public final class MetricResult {
    private final Integer metric;
    private final Integer result;

    public MetricResult(Integer metric, Integer result) {
        this.metric = metric;
        this.result = result;
    }

    final Integer a() {
        return metric;
    }

    final Integer b() {
        return result;
    }
}
