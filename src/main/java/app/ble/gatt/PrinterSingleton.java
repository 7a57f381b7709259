/*
 * Lazily creates one shared PrinterSingleton using double-checked locking on a volatile field, so
 * racing first calls build only one instance.
 */
package app.ble.gatt;

public final class PrinterSingleton {
    public static volatile PrinterSingleton instance = null;

    public static PrinterSingleton getInstance() {
        if (instance == null) {
            synchronized (PrinterSingleton.class) {
                if (instance == null) {
                    instance = new PrinterSingleton();
                }
            }
        }
        return instance;
    }
}
