package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class o00Test {

    @Test
    public void yieldsItsDefaultInstanceAndABuilder() {
        assertSame(o00.zbb, o00.zbb.getDefaultInstanceForType());
        assertTrue(o00.zbb.isInitialized());
        l00 builder = o00.zbb.toBuilder();
        assertSame(o00.zbb, builder.getDefaultInstanceForType());
        assertTrue(o00.zbb.newBuilderForType() instanceof l00);
    }
}
