/*
 * Characteristic-based link that creates its own ConnectionManager and, unlike TransportBase,
 * starts the print thread on connect without registering a state receiver.
 */
package app.channel;

import app.ble.gatt.PrinterBase;
import app.ble.link.ConnectionManager;

/**
 * A printer link over BLE characteristics; its print queue runs once the link is verified.
 */
public abstract class CommandChannel extends PrinterBase {
    protected CommandChannel() {
        connection = new ConnectionManager(this);
    }

    @Override
    public void onConnected() {
        getConnection().startPrintThread();
    }
}
