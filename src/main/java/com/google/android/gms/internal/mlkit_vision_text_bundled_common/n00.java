/*
 * Singleton enum verifier whose isInRange always answers true, so protobuf-lite keeps every parsed
 * number of its field as a known value.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import com.google.protobuf.Internal;

/**
 * Verifies the numbers of an enum field of o00. The enum's values are not in the tree, so every
 * number is taken as in range.
 */
final class n00 implements Internal.EnumVerifier {
    static final Internal.EnumVerifier INSTANCE = new n00();

    private n00() {
    }

    @Override
    public final boolean isInRange(int number) {
        return true;
    }
}
