/*
 * Inherits every PrinterCommandBase frame unchanged, with marker length 1 and code type 0.
 */
package app.printer.label;

import app.printer.protocol.PrinterCommandBase;

public class F2Commands extends PrinterCommandBase {
}
