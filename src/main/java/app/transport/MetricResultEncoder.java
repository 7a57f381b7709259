package app.transport;

/**
 * Single shared instance. The static block builds keys "metric" (1) and "result" (2).
 */
final class MetricResultEncoder implements q3.d_2 {
    static final MetricResultEncoder INSTANCE = new MetricResultEncoder();

    static {
        q3.c_2.b_2 metricBuilder = q3.c_2.a("metric");
        ProtoEncoderBuilder protoBuilder = new ProtoEncoderBuilder();
        protoBuilder.a(1);
        metricBuilder.b(protoBuilder.b()).a();

        q3.c_2.b_2 resultBuilder = q3.c_2.a("result");
        ProtoEncoderBuilder resultProtoBuilder = new ProtoEncoderBuilder();
        resultProtoBuilder.a(2);
        resultBuilder.b(resultProtoBuilder.b()).a();
    }

    private MetricResultEncoder() {
    }

    @Override
    public final void a(Object obj, Object ctx) {
        MetricResult metricResult = (MetricResult) obj;
        q3.e_2 context = (q3.e_2) ctx;
        throw new NullPointerException();
    }
}
