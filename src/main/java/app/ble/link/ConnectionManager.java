/*
 * Binds a print queue to one PrinterBase and makes PrintJob instances tied to it through an empty
 * anonymous subclass.
 */
package app.ble.link;

import app.ble.gatt.PrintJob;
import app.ble.gatt.PrintManager;
import app.ble.gatt.PrinterBase;

/**
 * The print queue of one printer link.
 */
public class ConnectionManager extends PrintManager {
    public ConnectionManager(PrinterBase connection) {
        super(connection);
    }

    public PrintJob newJob() {
        return new PrintJob(this) {
        };
    }
}
