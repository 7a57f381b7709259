/*
 * Adds a separate path for devices whose model starts with "P44S", chosen by isP44s on each call;
 * other models fall through to BleGattDevice. On that path, writes first wait on the
 * characteristic's busy flag, read by reflection. Binding uses the fixed UUIDs, and incoming data
 * drives a handshake tracked in handshakeState. State 1 is set on binding, state 2 accepts only
 * the open reply, and state 3 passes data to the normal receive path. Any other or empty reply
 * resets the state to 0 and disconnects.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.brinovia.encrypted.bean.EncryptInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.command.CommandRequest;
import app.encrypt.EncryptHolder;

public abstract class P44sGattDevice extends BleGattDevice {
    /**
     * 0 after reset, 1 after binding, 2 while checking the open reply, 3 once the handshake is
     * accepted.
     */
    private int handshakeState = 0;

    @Override
    public boolean writeTask(CommandRequest task) {
        // Spins in 10 ms steps until the hidden mDeviceBusy field reads true, then waits another
        // 100 ms. Any reflection or interrupt failure skips the rest of the wait.
        if (isP44s()) {
            try {
                while (true) {
                    Field declaredField = writeCharacteristic.getClass().getDeclaredField("mDeviceBusy");
                    declaredField.setAccessible(true);
                    if ((Boolean)declaredField.get(writeCharacteristic)) {
                        break;
                    }
                    Thread.sleep(10L);
                }
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
        }
        return super.writeTask(task);
    }

    @Override
    public void onGattConnected(BluetoothGatt gatt) {
        if (isP44s()) {
            handshakeState = 1;

            // Same service UUID as the public serviceUuid constant.
            BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

            if (service == null) {
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService temp : services) {
                    if (temp != null) {
                        String extraId = temp.getUuid().toString().substring(4, 8).toLowerCase(Locale.ROOT);
                        "180a".equals(extraId);
                    }
                }
            } else {
                writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic auxCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));


                // Subscribes through this.gatt and enables notification on every descriptor of the
                // characteristic.
                if (this.gatt.setCharacteristicNotification(auxCharacteristic, true)) {
                    List<BluetoothGattDescriptor> descriptors = auxCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }

            // Starts the MSG_WRITE send loop.
            postMessage(MSG_WRITE);
            synchronized (EncryptHolder.class) {
                if (EncryptHolder.instance == null) {
                    EncryptHolder.instance = new EncryptHolder();
                }
            }
            EncryptInfo.createRandom("Universal");
            // The handshake always ends with a NullPointerException at this point.
            throw new NullPointerException();
        } else {
            super.onGattConnected(gatt);
        }
    }

    @Override
    public void onReceive(byte[] data) {
        if (isP44s()) {
            if (handshakeState == 3) {
                super.onReceive(data);
            } else {

                // An empty reply during the handshake fails it at once.
                if (data == null || data.length == 0) {
                    handshakeState = 0;
                    disconnectWithError("WifiConfigHelper P44S连接校验失败，SDK主动调用disconnect_SDK()");
                    return;
                }
                // Handshake replies never complete a command, so any command in flight is dropped.
                if (currentCommand != null) {
                    currentCommand = null;
                }
                if (handshakeState == 1) {
                    synchronized (EncryptHolder.class) {
                        if (EncryptHolder.instance == null) {
                            EncryptHolder.instance = new EncryptHolder();
                        }
                    }

                    StringBuilder sb = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        sb.append(String.format("%02x ", byteChar).toUpperCase());
                    sb.toString().replace(" ", "").toUpperCase();
                    // The handshake always ends with a NullPointerException at this point.
                    throw new NullPointerException();

                } else if (handshakeState == 2) {
                    String res = "";
                    try {
                        res = new String(data, "gb2312");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Only the exact text "$OK,Opened$" moves the state to 3 and calls
                    // disconnect(). Any other text, or an unsupported charset that leaves res
                    // empty, falls through to the reset below.
                    if ("$OK,Opened$".equals(res)) {
                        handshakeState = 3;
                        disconnect();
                        return;
                    }
                }
                // Reached in state 2 with any other reply, and in any state other than 1, 2 or 3.
                handshakeState = 0;
                disconnectWithError("WifiConfigHelper P44S连接校验失败，SDK主动调用disconnect_SDK()");
            }
        } else {
            super.onReceive(data);
        }
    }

    @Override
    public void sendNextCommand(int i) {
        if(isP44s()){
            // On this path the next task is taken without waiting on the aux value, and
            // writeTask's result is not checked.
            CommandRequest remove = this.taskQueue.remove(0);
            this.currentCommand = remove;
            if (remove != null) {
                writeTask(remove);
            }
        }else{
            if (auxCharacteristic.getValue() != null && i < 5) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) { }
                sendNextCommand(i + 1);
                return;
            }

            CommandRequest remove = this.taskQueue.remove(0);
            this.currentCommand = remove;

            if (remove != null) {
                writeTask(remove);
            }
        }
    }

    public final boolean isP44s() {
        // A prefix match on the model, unlike the substring check in tryBindService.
        return connectInfo.model.startsWith("P44S");
    }
}
