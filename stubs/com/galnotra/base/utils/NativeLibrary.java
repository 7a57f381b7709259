// Stand-in for the native part of NativeUtil (the native library cannot be had). It holds no key, so the
// SDK's hidden strings stay hidden (they decrypt to ""), and it reads no model list: the SDK's model
// licence refuses every printer.
package com.galnotra.base.utils;

class NativeLibrary {
    static String getEncryp() {
        return null;
    }

    static String[] init(String value) {
        return null;
    }
}
