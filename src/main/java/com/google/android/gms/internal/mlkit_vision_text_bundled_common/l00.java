/*
 * Protobuf-lite generic builder seeded with o00.DEFAULT_INSTANCE, so every build starts from the
 * default message.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import com.google.protobuf.GeneratedMessageLite;

/**
 * The builder of o00.
 */
public final class l00 extends GeneratedMessageLite.Builder<o00, l00> {

    l00(Object unused) {
        super(o00.DEFAULT_INSTANCE);
    }
}
