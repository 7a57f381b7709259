/*
 * Protobuf-lite message class with one shared default instance, which is created and registered
 * with the runtime in a static initializer. The runtime obtains this class's message metadata, new
 * mutable instances and builders by calling dynamicMethod with a MethodToInvoke kind.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class o00 extends GeneratedMessageLite<o00, l00>
        implements MessageLiteOrBuilder {
    private int zbd;

    private boolean zbf;

    private int zbg;

    private boolean zbj;

    private int zbm;

    private int zbn;

    private boolean zbo;

    private int zbe;

    private ByteString zbh;

    private String zbi;

    private boolean zbk;

    private boolean zbl;
    static final o00 DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new o00();
        // Registration lets the protobuf runtime look up the default instance by class.
        registerDefaultInstance(o00.class, DEFAULT_INSTANCE);
    }

    /**
     * Sets the non-zero defaults: zbe to -1, zbh to ByteString.EMPTY, zbk and zbl to true. The
     * other numeric and boolean fields keep Java's zero and false defaults.
     */
    private o00() {
        this.zbe = -1;
        this.zbh = ByteString.EMPTY;
        this.zbi = "";
        this.zbk = true;
        this.zbl = true;
    }

    // Dispatch on the requested method kind.
    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case GET_MEMOIZED_IS_INITIALIZED:
                // Returns 1, which tells the runtime the message counts as initialized without
                // checking for required fields.
                return Byte.valueOf((byte) 1);
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", m00.INSTANCE, "", "", "", "", "", "", n00.INSTANCE, "", n00.INSTANCE, ""});

            case NEW_MUTABLE_INSTANCE:
                return new o00();

            case NEW_BUILDER:
                return new l00(null);

            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
        }
        // Any other kind, such as GET_PARSER or SET_MEMOIZED_IS_INITIALIZED, gets null.
        return null;
    }

}
