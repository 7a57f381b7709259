/*
 * Runnable that makes the owner connector connect to the stored device info, so a connect call can
 * be posted to another thread.
 */
package app.ble.gatt;

import app.printer.model.DeviceInfo;

public final class InvokeTask implements Runnable {
    public final PrinterConnector owner;
    public final DeviceInfo request;

    public InvokeTask(PrinterConnector owner, DeviceInfo request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        owner.connect(request);
    }
}
