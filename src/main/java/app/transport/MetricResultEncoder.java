/*
 * Tells the Firebase encoders how to write a MetricResult: the metric value under the name
 * "metric" and protobuf tag 1, the result under "result" and tag 2. The single INSTANCE holds only
 * these fixed descriptors, so it can be shared.
 */
package app.transport;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.io.IOException;

final class MetricResultEncoder implements ObjectEncoder<MetricResult> {
    static final MetricResultEncoder INSTANCE = new MetricResultEncoder();

    /**
     * The names serve JSON output and the tags serve protobuf output.
     */
    private static final FieldDescriptor METRIC_KEY;
    private static final FieldDescriptor RESULT_KEY;

    static {
        METRIC_KEY = FieldDescriptor.builder("metric")
                .withProperty(new AtProtobuf().tag(1).build()).build();
        RESULT_KEY = FieldDescriptor.builder("result")
                .withProperty(new AtProtobuf().tag(2).build()).build();
    }

    private MetricResultEncoder() {
    }

    @Override
    public final void encode(MetricResult metricResult, ObjectEncoderContext context)
            throws IOException {
        context.add(METRIC_KEY, metricResult.getMetric());
        context.add(RESULT_KEY, metricResult.getResult());
    }
}
