package app.printer.receipt;

import app.printer.protocol.PrinterCommandBase;

public class P80Commands extends PrinterCommandBase {
}
