package app.printer.tspl;

import app.printer.protocol.PrinterCommandBase;

public class DensityCommands extends PrinterCommandBase {
}
