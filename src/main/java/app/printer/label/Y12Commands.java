/*
 * All frames come from PrinterCommandBase, with default marker length 1 and code type 0.
 */
package app.printer.label;

import app.printer.protocol.PrinterCommandBase;

public class Y12Commands extends PrinterCommandBase {
}
