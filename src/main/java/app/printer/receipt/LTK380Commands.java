package app.printer.receipt;

import app.printer.protocol.PrinterCommandBase;

public class LTK380Commands extends PrinterCommandBase {
}
