/*
 * Forwards GATT events to BleGattDevice. The connect sequence runs through it: the connected state
 * requests an MTU, the MTU reply starts service discovery, and a successful discovery calls
 * onGattConnected. Notifications and successful reads feed onReceive. Write completions report on
 * currentCommand and advance the queue once it is done. Disconnection and failed discovery both
 * end in disconnectWithError.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import app.command.CommandRequest;

public final class GattCallbackAdapter extends BluetoothGattCallback {
    public final BleGattDevice owner;

    public GattCallbackAdapter(BleGattDevice owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        owner.onReceive(data);

    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] data = characteristic.getValue();
            owner.onReceive(data);

        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // After a successful write, the command stays current to await its reply only when someone
        // listens for it. A failed write always clears it. Once it is cleared, the send loop is
        // rescheduled.
        CommandRequest task = owner.currentCommand;
        if (task != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                owner.notifyResult(task, 1, "写入成功 Write Success");
                CommandRequest currentCommand = owner.currentCommand;
                if (!currentCommand.notify && currentCommand.callback == null) {
                    owner.currentCommand = null;
                }
            } else {
                owner.notifyResult(task, -1, "写入失败 Write Failed");
                owner.currentCommand = null;
            }

            if (owner.currentCommand == null) {
                owner.scheduleNextTask();
            }
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Requests an MTU of 185. The 182-byte chunk size equals 185 minus the 3-byte ATT
            // header, but chunking uses mtuSize, not the granted value.
            gatt.requestMtu(185);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            owner.disconnectWithError("BLE 连接异常，onConnectionStateChange newState == BluetoothProfile.STATE_DISCONNECTED，SDK主动调用disconnect_SDK()");
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // Service discovery starts after the MTU reply whatever its status or granted size.
        gatt.discoverServices();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String error = "Connet Failed! status = " + status;
            owner.log(error);
            owner.disconnectWithError("BLE 连接异常，onServicesDiscovered status != BluetoothGatt.GATT_SUCCESS，SDK主动调用disconnect_SDK()");
        } else {
            owner.onGattConnected(gatt);
        }
    }
}
