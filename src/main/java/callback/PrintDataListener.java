/*
 * One-method callback that is handed the PrinterStatus built from a status reply.
 */
package callback;

import model.PrinterStatus;

/**
 * Receives the printer's status reply.
 */
public interface PrintDataListener {
    void onStatus(PrinterStatus printerStatus);
}
