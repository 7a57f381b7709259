/*
 * Keeps all PrinterCommandBase frames, using the default marker length 1 and code type 0.
 */
package app.printer.portable;

import app.printer.protocol.PrinterCommandBase;

public class RW401Commands extends PrinterCommandBase {
}
