// Stand-in for libPrinterNative's 941 coding (the native library cannot be had): rows go out as they are.
package com.galnotra.libnative;

public class Code941 {
    public static byte[] code(byte[] data) {
        return data;
    }
}
