// Stand-in for libPrinterNative's data processor (the native library cannot be had); nothing in the app
// calls it, so it has no work to do.
package com.galnotra.libnative;

public class DFunction {
    public interface OnProcessedDataListener {
    }

    public static void dataprocesser(byte[] data, int width, int height, OnProcessedDataListener listener) {
    }
}
