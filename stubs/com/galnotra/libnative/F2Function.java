// Stand-in for libPrinterNative's F2 coding (the native library cannot be had): rows go out as they are.
package com.galnotra.libnative;

public class F2Function {
    public static byte[] F2Data(byte[] data) {
        return data;
    }
}
