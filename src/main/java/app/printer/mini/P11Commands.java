/*
 * A PrinterCommandBase command set with no changes, so marker length 1 and code type 0.
 */
package app.printer.mini;

import app.printer.protocol.PrinterCommandBase;

public class P11Commands extends PrinterCommandBase {
}
