package app.transport;

import java.io.IOException;

/**
 * Single shared instance. Writes an SdkInfo into the context under three keys, each built once in
 * the static block.
 */
final class SdkInfoEncoder implements q3.d_2 {
    static final SdkInfoEncoder INSTANCE = new SdkInfoEncoder();

    private static final q3.c_2 LANGUAGE_OPTION_KEY;
    private static final q3.c_2 LEGACY_API_KEY;
    private static final q3.c_2 SDK_VERSION_KEY;

    static {
        // Each key pairs a field name with the number given to ProtoEncoderBuilder.a:
        // languageOption 3, isUsingLegacyApi 4, sdkVersion 5.
        q3.c_2.b_2 languageOptionBuilder = q3.c_2.a("languageOption");
        ProtoEncoderBuilder protoBuilder = new ProtoEncoderBuilder();
        protoBuilder.a(3);
        LANGUAGE_OPTION_KEY = languageOptionBuilder.b(protoBuilder.b()).a();

        q3.c_2.b_2 legacyApiBuilder = q3.c_2.a("isUsingLegacyApi");
        ProtoEncoderBuilder legacyApiProtoBuilder = new ProtoEncoderBuilder();
        legacyApiProtoBuilder.a(4);
        LEGACY_API_KEY = legacyApiBuilder.b(legacyApiProtoBuilder.b()).a();

        q3.c_2.b_2 sdkVersionBuilder = q3.c_2.a("sdkVersion");
        ProtoEncoderBuilder sdkVersionProtoBuilder = new ProtoEncoderBuilder();
        sdkVersionProtoBuilder.a(5);
        SDK_VERSION_KEY = sdkVersionBuilder.b(sdkVersionProtoBuilder.b()).a();
    }

    private SdkInfoEncoder() {
    }

    @Override
    public final void a(Object obj, Object ctx) throws IOException {
        SdkInfo sdkInfo = (SdkInfo) obj;
        q3.e_2 objectEncoderContext = (q3.e_2) ctx;
        objectEncoderContext.d(LANGUAGE_OPTION_KEY, sdkInfo.a());
        // Only languageOption takes a value from the SdkInfo. The other two keys are always
        // written with null.
        objectEncoderContext.d(LEGACY_API_KEY, null);
        objectEncoderContext.d(SDK_VERSION_KEY, null);
    }
}
