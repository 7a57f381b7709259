/*
 * Funnels every outgoing byte array to PrinterManager.write and wraps its integer result as a
 * CommandSet string; PrintCommands treats that string as a failure when it is "-1".
 */
package command;

import manager.PrinterManager;
import model.CommandSet;

/**
 * The SDK's entry to the link. Mode 2 is Bluetooth SPP, the only link this SDK has.
 */
public class PrinterSdk {
    private static int mode;

    public static void setMode(int linkMode) {
        mode = linkMode;
    }

    /** Before a job: drops the results that earlier jobs left unread. */
    public static void reset() {
        PrinterManager.clearResults();
    }

    public static CommandSet write(byte[] data, int offset, int length) {
        return new CommandSet(String.valueOf(PrinterManager.write(data, offset, length)));
    }
}
