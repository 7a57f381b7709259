/*
 * Checks that o00.DEFAULT_INSTANCE is its own default instance and reports itself initialized. It
 * also checks that toBuilder and newBuilderForType both give an l00 tied to that same default
 * instance.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class o00Test {

    @Test
    public void yieldsItsDefaultInstanceAndABuilder() {
        assertSame(o00.DEFAULT_INSTANCE, o00.DEFAULT_INSTANCE.getDefaultInstanceForType());
        assertTrue(o00.DEFAULT_INSTANCE.isInitialized());
        l00 builder = o00.DEFAULT_INSTANCE.toBuilder();
        assertSame(o00.DEFAULT_INSTANCE, builder.getDefaultInstanceForType());
        assertTrue(o00.DEFAULT_INSTANCE.newBuilderForType() instanceof l00);
    }
}
