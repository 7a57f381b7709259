/*
 * Plain PrinterCommandBase set: unchanged frames, marker length 1, code type 0.
 */
package app.printer.portable;

import app.printer.protocol.PrinterCommandBase;

public class Y528Commands extends PrinterCommandBase {
}
