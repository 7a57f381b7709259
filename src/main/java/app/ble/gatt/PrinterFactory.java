/*
 * Process-wide singleton, created eagerly at class load; every getInstance call returns that same
 * registry.
 */
package app.ble.gatt;

/**
 * The SDK's one registry of printer links.
 */
public final class PrinterFactory extends ConnectionRegistry {
    private static final PrinterFactory instance = new PrinterFactory();

    public static PrinterFactory getInstance() {
        return instance;
    }
}
