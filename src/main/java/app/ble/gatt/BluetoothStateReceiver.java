/*
 * Watches Bluetooth broadcasts and, when a device's ACL link drops while the connection reports no
 * socket connection, tells that connection to disconnect.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.printer.StringUtil;

public final class BluetoothStateReceiver extends BroadcastReceiver {

    public final BluetoothConnection printer;

    public BluetoothStateReceiver(BluetoothConnection connection) {
        this.printer = connection;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringUtil.isEmpty(action)) {
            return;
        }
        // The action is mapped to an index by hash code, then by equals: 0 means ACL connected, 1
        // ACL disconnected and 2 adapter state change. Only index 1 acts, so connect and
        // adapter-state broadcasts are ignored.
        char c = 65535;
        int hashCode = action.hashCode();
        if (hashCode != -1530327060) {
            if (hashCode != -301431627) {
                if (hashCode == 1821585647 && action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                    c = 1;
                }
            } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                c = 0;
            }
        } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            c = 2;
        }
        if (c == 1 && !this.printer.isSocketConnected()) {
            this.printer.disconnect("SPP 打印机和手机断开连接触发广播，SDK主动调用disconnect_SDK()");
        }
    }
}
