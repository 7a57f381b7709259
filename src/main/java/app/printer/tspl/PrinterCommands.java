package app.printer.tspl;

import app.printer.protocol.PrinterCommandBase;

public class PrinterCommands extends PrinterCommandBase {
}
