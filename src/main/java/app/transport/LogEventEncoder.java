/*
 * Tells the firebase encoders how to walk a ClientConfig. Each registered ObjectEncoder writes its
 * type's fields under fixed FieldDescriptors, and each nested value goes to the encoder registered
 * for that value's own type. So a ClientConfig leads to its LogEvent list and its NetworkInfo, and
 * each LogEvent leads to its SdkInfo and MetricResult. Every type reachable this way must be
 * registered in configure.
 */
package app.transport;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * The encoder configuration for a ClientConfig: registers an encoder for each type it holds.
 */
final class LogEventEncoder implements Configurator {
    static final Configurator INSTANCE = new LogEventEncoder();

    private static final FieldDescriptor EVENTS_KEY = key("events", 1);
    private static final FieldDescriptor NETWORK_INFO_KEY = key("networkInfo", 2);
    private static final FieldDescriptor SDK_INFO_KEY = key("sdkInfo", 1);
    private static final FieldDescriptor METRIC_RESULT_KEY = key("metricResult", 2);
    private static final FieldDescriptor OPERATOR_NAME_KEY = key("operatorName", 1);
    private static final FieldDescriptor IS_JSON_KEY = key("isJson", 2);
    private static final FieldDescriptor FLAG_KEY = key("flag", 3);

    private LogEventEncoder() {
    }

    /**
     * Each descriptor carries its name, used as the JSON key, and a protobuf tag. Tags only need
     * to be unique within one message, which is why 1 and 2 recur across types.
     */
    private static FieldDescriptor key(String name, int tag) {
        return FieldDescriptor.builder(name).withProperty(new AtProtobuf().tag(tag).build()).build();
    }

    @Override
    public final void configure(EncoderConfig<?> config) {
        // The cast picks registerEncoder's ObjectEncoder overload, because the lambda could also
        // match the ValueEncoder overload.
        config.registerEncoder(ClientConfig.class, (ObjectEncoder<ClientConfig>) (clientConfig, ctx) ->
                ctx.add(EVENTS_KEY, clientConfig.events).add(NETWORK_INFO_KEY, clientConfig.networkInfo));
        config.registerEncoder(LogEvent.class, (ObjectEncoder<LogEvent>) (event, ctx) ->
                ctx.add(SDK_INFO_KEY, event.sdkInfo).add(METRIC_RESULT_KEY, event.metricResult));
        config.registerEncoder(NetworkInfo.class, (ObjectEncoder<NetworkInfo>) (network, ctx) ->
                ctx.add(OPERATOR_NAME_KEY, network.operatorName).add(IS_JSON_KEY, network.isJson)
                        .add(FLAG_KEY, network.flag));
        config.registerEncoder(SdkInfo.class, SdkInfoEncoder.INSTANCE);
        config.registerEncoder(MetricResult.class, MetricResultEncoder.INSTANCE);
    }
}
