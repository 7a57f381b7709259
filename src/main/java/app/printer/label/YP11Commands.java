/*
 * Inherits PrinterCommandBase unchanged: marker length 1, code type 0, the same frames.
 */
package app.printer.label;

import app.printer.protocol.PrinterCommandBase;

public class YP11Commands extends PrinterCommandBase {
}
