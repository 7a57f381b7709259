// Stand-in for libPrinterNative's image-row compressors (the native library cannot be had): rows go out
// uncompressed, as the printer stand-in reads them.
package com.galnotra.libnative;

public class Compress {
    public static byte[] codeLihu(byte[] data) {
        return data;
    }

    public static byte[] codeESC(byte[] data) {
        return data;
    }

    public static byte[] codeCPCL(byte[] data) {
        return data;
    }

    public static byte[] codeTSPL(byte[] data) {
        return data;
    }
}
