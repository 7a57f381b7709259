/*
 * Uses PrinterCommandBase's frames as they are, with marker length 1 and code type 0.
 */
package app.printer.label;

import app.printer.protocol.PrinterCommandBase;

public class Y3Commands extends PrinterCommandBase {
}
