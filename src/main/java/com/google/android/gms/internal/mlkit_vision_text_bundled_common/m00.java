/*
 * Singleton enum verifier that accepts every number, so protobuf-lite never moves a parsed value
 * of its field into the unknown fields.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import com.google.protobuf.Internal;

/**
 * Verifies the numbers of an enum field of o00. The enum's values are not in the tree, so every
 * number is taken as in range.
 */
final class m00 implements Internal.EnumVerifier {
    static final Internal.EnumVerifier INSTANCE = new m00();

    private m00() {
    }

    @Override
    public final boolean isInRange(int number) {
        return true;
    }
}
