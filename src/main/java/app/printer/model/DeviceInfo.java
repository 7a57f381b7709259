/*
 * Plain record of a Bluetooth device found by address, with a name, model, address, info string
 * and the platform device object.
 */
package app.printer.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
    public String name;
    public String model;
    public String address;
    public String info;
    public BluetoothDevice device;

    /**
     * The Bluetooth device at this address, with the name it reports (none without the
     * Bluetooth permission).
     */
    public static DeviceInfo fromAddress(String address) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.address = address;
        // info starts out as the address too.
        deviceInfo.info = address;
        // getDefaultAdapter returns null on hardware without Bluetooth, and getRemoteDevice throws
        // IllegalArgumentException for a malformed address; neither case is caught here.
        deviceInfo.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        try {
            deviceInfo.name = deviceInfo.device.getName();
        } catch (SecurityException ignored) {
        }
        return deviceInfo;
    }
}
