package printer.protocol;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {
    /**
     * A valid address is what BluetoothAdapter.getRemoteDevice accepts: "00:11:22:AA:BB:CC", upper
     * case only. Null is invalid.
     */
    public static boolean isValidAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }
}
