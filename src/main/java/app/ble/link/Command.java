/*
 * Immutable pair of a command key and its argument; the static factories build the four
 * argument-free queries, and their key strings, BATTERVOL included, must stay spelled exactly as
 * written.
 */
package app.ble.link;

/**
 * A printer command by its key in PrinterBase.buildCommand, with its argument.
 */
public class Command {
    public final String key;
    public final Object value;

    public Command(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public static Command firmwareVersion() {
        return new Command("VERSION", null);
    }

    public static Command printerStatus() {
        return new Command("STATUS", null);
    }

    public static Command batteryLevel() {
        return new Command("BATTERVOL", null);
    }

    public static Command serialNumber() {
        return new Command("SN", null);
    }
}
