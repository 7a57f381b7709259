package app.transport;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.io.IOException;

/**
 * Single shared instance. The static block builds keys "metric" (1) and "result" (2).
 */
final class MetricResultEncoder implements ObjectEncoder {
    static final MetricResultEncoder INSTANCE = new MetricResultEncoder();

    private static final FieldDescriptor METRIC_KEY;
    private static final FieldDescriptor RESULT_KEY;

    static {
        FieldDescriptor.Builder metricBuilder = FieldDescriptor.builder("metric");
        AtProtobuf protoBuilder = new AtProtobuf();
        protoBuilder.tag(1);
        METRIC_KEY = metricBuilder.withProperty(protoBuilder.build()).build();

        FieldDescriptor.Builder resultBuilder = FieldDescriptor.builder("result");
        AtProtobuf resultProtoBuilder = new AtProtobuf();
        resultProtoBuilder.tag(2);
        RESULT_KEY = resultBuilder.withProperty(resultProtoBuilder.build()).build();
    }

    private MetricResultEncoder() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        MetricResult metricResult = (MetricResult) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        context.add(METRIC_KEY, metricResult.getMetric());
        context.add(RESULT_KEY, metricResult.getResult());
    }
}
