/*
 * Contract for opening a printer link from the DeviceInfo that names the device.
 */
package app.ble.gatt;

import app.printer.model.DeviceInfo;

public interface PrinterConnector {
    void connect(DeviceInfo deviceInfo);
}
