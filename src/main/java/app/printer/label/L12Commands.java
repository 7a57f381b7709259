/*
 * Same frames as PrinterCommandBase; the two-argument constructor picks the marker length and row
 * encoding.
 */
package app.printer.label;

import app.printer.protocol.PrinterCommandBase;

public class L12Commands extends PrinterCommandBase {
    public L12Commands() {
    }

    public L12Commands(int markerLength, int codeType) {
        super(markerLength, codeType);
    }
}
