package app.printer.tspl;

import app.printer.protocol.PrinterCommandBase;

public class AltPrinterCommands extends PrinterCommandBase {
}
