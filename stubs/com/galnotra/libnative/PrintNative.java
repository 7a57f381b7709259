// Stand-in for libPrinterNative's byte coding (the native library cannot be had): the SDK's frames go
// to the printer stand-in as they are, so encoding and decoding leave the bytes unchanged.
package com.galnotra.libnative;

public class PrintNative {
    public static byte[] a(byte[] data) {
        return data;
    }

    public static byte[] b(byte[] data) {
        return data;
    }

    public static byte[] analysisData(byte[] data) {
        return data;
    }
}
