// Stand-in for the BluFi library's GATT callback (no registry here serves a BluFi library): BlufiClient
// forwards every GATT event of its link to it.
package com.yk.blufi.callback;

import android.bluetooth.BluetoothGattCallback;

public class BlufiBluetoothGattCallBack extends BluetoothGattCallback {
}
