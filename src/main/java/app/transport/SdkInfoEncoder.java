/*
 * Tells the Firebase encoders how to write an SdkInfo as three fields, each with a JSON name and a
 * protobuf tag set in the static block. Only languageOption takes its value from the SdkInfo; the
 * other two fields are passed null for every object. The single INSTANCE holds only fixed
 * descriptors and is shared.
 */
package app.transport;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.io.IOException;

final class SdkInfoEncoder implements ObjectEncoder<SdkInfo> {
    /**
     * Shared instance; the private constructor keeps any other from being made.
     */
    static final SdkInfoEncoder INSTANCE = new SdkInfoEncoder();

    private static final FieldDescriptor LANGUAGE_OPTION_KEY;
    private static final FieldDescriptor LEGACY_API_KEY;
    private static final FieldDescriptor SDK_VERSION_KEY;

    static {
        // Each key pairs a field name with the number given to AtProtobuf.tag:
        // languageOption 3, isUsingLegacyApi 4, sdkVersion 5.
        LANGUAGE_OPTION_KEY = FieldDescriptor.builder("languageOption")
                .withProperty(new AtProtobuf().tag(3).build()).build();
        LEGACY_API_KEY = FieldDescriptor.builder("isUsingLegacyApi")
                .withProperty(new AtProtobuf().tag(4).build()).build();
        SDK_VERSION_KEY = FieldDescriptor.builder("sdkVersion")
                .withProperty(new AtProtobuf().tag(5).build()).build();
    }

    private SdkInfoEncoder() {
    }

    @Override
    public final void encode(SdkInfo sdkInfo, ObjectEncoderContext objectEncoderContext)
            throws IOException {
        objectEncoderContext.add(LANGUAGE_OPTION_KEY, sdkInfo.getLanguageOption());
        objectEncoderContext.add(LEGACY_API_KEY, null);
        objectEncoderContext.add(SDK_VERSION_KEY, null);
    }
}
