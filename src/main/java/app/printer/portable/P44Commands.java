/*
 * No overrides: PrinterCommandBase's frames, with marker length 1 and code type 0.
 */
package app.printer.portable;

import app.printer.protocol.PrinterCommandBase;

public class P44Commands extends PrinterCommandBase {
}
