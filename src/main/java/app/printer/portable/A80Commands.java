/*
 * Inherits every PrinterCommandBase frame as is, marker length 1 and code type 0.
 */
package app.printer.portable;

import app.printer.protocol.PrinterCommandBase;

public class A80Commands extends PrinterCommandBase {
}
