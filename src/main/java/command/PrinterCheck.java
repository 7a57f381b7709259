/*
 * Static readiness check that first guards against a missing connection thread, so it answers
 * false before any connection exists.
 */
package command;

import app.printer4.BluetoothPrinterManager;

public class PrinterCheck {
    /** True while the link to the printer is up and the SDK has marked it ready. */
    public static boolean isReady() {
        return BluetoothPrinterManager.connectThread != null && BluetoothPrinterManager.connectThread.isReady();
    }
}
