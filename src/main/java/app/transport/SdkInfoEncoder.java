package app.transport;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.io.IOException;

/**
 * Single shared instance. Writes an SdkInfo into the context under three keys, each built once in
 * the static block.
 */
final class SdkInfoEncoder implements ObjectEncoder {
    static final SdkInfoEncoder INSTANCE = new SdkInfoEncoder();

    private static final FieldDescriptor LANGUAGE_OPTION_KEY;
    private static final FieldDescriptor LEGACY_API_KEY;
    private static final FieldDescriptor SDK_VERSION_KEY;

    static {
        // Each key pairs a field name with the number given to AtProtobuf.tag:
        // languageOption 3, isUsingLegacyApi 4, sdkVersion 5.
        FieldDescriptor.Builder languageOptionBuilder = FieldDescriptor.builder("languageOption");
        AtProtobuf protoBuilder = new AtProtobuf();
        protoBuilder.tag(3);
        LANGUAGE_OPTION_KEY = languageOptionBuilder.withProperty(protoBuilder.build()).build();

        FieldDescriptor.Builder legacyApiBuilder = FieldDescriptor.builder("isUsingLegacyApi");
        AtProtobuf legacyApiProtoBuilder = new AtProtobuf();
        legacyApiProtoBuilder.tag(4);
        LEGACY_API_KEY = legacyApiBuilder.withProperty(legacyApiProtoBuilder.build()).build();

        FieldDescriptor.Builder sdkVersionBuilder = FieldDescriptor.builder("sdkVersion");
        AtProtobuf sdkVersionProtoBuilder = new AtProtobuf();
        sdkVersionProtoBuilder.tag(5);
        SDK_VERSION_KEY = sdkVersionBuilder.withProperty(sdkVersionProtoBuilder.build()).build();
    }

    private SdkInfoEncoder() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        SdkInfo sdkInfo = (SdkInfo) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) ctx;
        objectEncoderContext.add(LANGUAGE_OPTION_KEY, sdkInfo.getLanguageOption());
        // Only languageOption takes a value from the SdkInfo. The other two keys are always
        // written with null.
        objectEncoderContext.add(LEGACY_API_KEY, null);
        objectEncoderContext.add(SDK_VERSION_KEY, null);
    }
}
