/*
 * Drives a BLE GATT link for a command channel. It connects, binds a writable service from several
 * UUID sets, writes queued commands in chunks and matches incoming notifications to the command in
 * flight. onConnectionChanged picks the chunk size and opens the connection, and
 * GattCallbackAdapter later calls onGattConnected, which tries the service sets in order through
 * tryBindService. MSG_WRITE messages loop through handleSend, which either polls currentCommand
 * for a timeout or sends the next queued task. onReceive completes currentCommand and reschedules
 * the loop. currentCommand is shared with the callback adapter and is cleared on completion,
 * timeout and disconnect.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Message;

import java.util.List;
import java.util.UUID;

import app.channel.CommandChannel;
import app.command.CommandRequest;
import app.printer.model.PrintConfig;
import app.context.AppContextHolder;
import app.printer.HexDesCipher;
import app.printer.StringUtil;
import app.printer.protocol.PrinterProtocol;

public class BleGattDevice extends CommandChannel {
    public final String serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public final String notifyCharUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
    public final String writeCharUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
    protected BluetoothGattCharacteristic writeCharacteristic = null;

    protected BluetoothGattCharacteristic auxCharacteristic = null;
    protected BluetoothGattCharacteristic notifyCharacteristic = null;

    protected BluetoothGatt gatt;
    private String descriptorUuid;
    private String primaryServiceUuid;
    private String primaryWriteCharUuid;
    private String primaryAuxCharUuid;
    private String primaryNotifyCharUuid;
    private String secondaryServiceUuid;
    private String secondaryWriteCharUuid;
    private String secondaryAuxCharUuid;
    private String tertiaryServiceUuid;
    private String tertiaryAuxCharUuid;
    private String tertiaryWriteCharUuid;
    /**
     * Chunk length for writes. onConnectionChanged sets it to 90 or 182 on each connection.
     */
    private int mtuSize = 182;
    private final BluetoothGattCallback gattCallback = new GattCallbackAdapter(this);

    /**
     * The command awaiting its reply. Null means the channel is idle, and incoming data is then
     * sent out as unsolicited system data.
     */
    protected CommandRequest currentCommand;

    public BleGattDevice() {
        super();
        timeout = 2000;
    }

    @Override
    public byte[] readAvailable() {
        // Data arrives through GATT callbacks into onReceive, so there is nothing to poll here.
        return new byte[0];
    }

    @Override
    public void handleSend(Message msg) {
        if (!isConnected()) {
            disconnectWithError("BLE sendTask(),SDK查询连接状态异常，主动调用disconnect_SDK()");
            return;
        }
        CommandRequest currentCommand = this.currentCommand;
        if (currentCommand != null) {
            // arg1 counts elapsed milliseconds in 30 ms steps. With a 2000 ms timeout, a message
            // at 1980 reposts with 2010. That message fails the check and the command times out.
            int timeout = (currentCommand.callback == null) ? PrintConfig.defaultTimeout : currentCommand.callback.getTimeout();
            int arg = msg.arg1;
            if (arg <= timeout) {
                Message msg_ = new Message();
                msg_.arg1 = arg + 30;
                msg_.what = MSG_WRITE;
                // All pending messages are dropped first, so only one polling message is ever
                // queued.
                handler.removeCallbacksAndMessages(null);
                handler.sendMessageDelayed(msg_, 30L);
                return;
            }
            timeoutCommand(this.currentCommand);
            this.currentCommand = null;
        }
        // An empty queue just re-arms the loop every 100 ms. Otherwise the head task is sent.
        if (this.taskQueue.isEmpty()) {
            scheduleNextTask();
        } else {
            sendNextCommand(0);
        }
    }

    @Override
    public boolean writeTask(CommandRequest task) {
        byte[] data = encodeData(task.command, task.data);
        try {
            int aimLength = 0;
            // Splits the encoded data into chunks of at most mtuSize bytes. For example, 400 bytes
            // with mtuSize 182 go out as 182, 182 and 36.
            while (aimLength < data.length) {
                int len = data.length - aimLength;
                if (len > mtuSize) {
                    len = mtuSize;
                }
                byte[] item = new byte[len];
                System.arraycopy(data, aimLength, item, 0, len);

                writeCharacteristic.setValue(item);
                boolean result = gatt.writeCharacteristic(writeCharacteristic);


                // A refused chunk returns false, and chunks already sent stay sent. So does an
                // exception while writing.
                if (result) {
                    aimLength += len;
                    // Each accepted chunk is followed by a 10 ms pause before the next one is
                    // handed to the stack.
                    Thread.sleep(10L);
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * type 0 binds notify, 1 binds write and 2 binds aux. An empty UUID or a missing
     * characteristic returns early and leaves the field as it was, including any value bound by an
     * earlier tryBindService attempt.
     */
    public final void bindCharacteristic(int type, BluetoothGattService service, String uuidStr) {
        if (StringUtil.isEmpty(uuidStr)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuidStr));
        if (characteristic == null) {
            return;
        }
        int prop;
        switch (type) {
            case 0:
                notifyCharacteristic = characteristic;
                break;
            case 1:
                writeCharacteristic = characteristic;
                // The write characteristic uses no-response writes and skips the subscription
                // setup below.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return;
            case 2:
                auxCharacteristic = characteristic;
                break;
            default:
                break;
        }
        prop = characteristic.getProperties();
        int hasNotify = prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        // Only characteristics that support notify or indicate get subscribed.
        if (hasNotify <= 0 && (prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0) {
            return;
        }

        if (gatt != null && gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor;
            // A characteristic with exactly one descriptor uses it whatever its UUID. Otherwise
            // the descriptor is looked up by descriptorUuid.
            if (characteristic.getDescriptors() != null && characteristic.getDescriptors().size() == 1) {
                descriptor = characteristic.getDescriptors().get(0);
            } else {
                descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
            }
            if (descriptor == null) {
                return;
            }

            // When both are supported, notification is chosen over indication.
            if (hasNotify > 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Fails when the service, aux or write UUID is empty, the service is absent, or the write or
     * aux characteristic stays unbound; notify is optional. Once bound, it posts MSG_WRITE to
     * start the send loop and returns true on either branch below.
     */
    public final boolean tryBindService(BluetoothGatt gatt, String serviceUuid, String notifyUuid, String auxUuid, String writeUuid) {
        boolean result = false;
        if (StringUtil.isEmpty(serviceUuid) || StringUtil.isEmpty(auxUuid) || StringUtil.isEmpty(writeUuid)) {
            return false;
        }

        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return false;
        }

        bindCharacteristic(0, service, notifyUuid);
        bindCharacteristic(1, service, writeUuid);
        bindCharacteristic(2, service, auxUuid);

        if (writeCharacteristic == null || auxCharacteristic == null) {
            return false;
        }

        postMessage(MSG_WRITE);

        String model = connectInfo.model;
        // These models skip name verification: the link is up once bound, and no other UUID set is
        // tried. A missing model takes the name check.
        if (model != null && (model.contains("P44S") || model.contains("RW401") || model.contains("TPP941"))) {
            startConnection();
            result = true;
        } else {
            byte[] cmd = protocol.initCommand();
            requestDevName(cmd);
            result = true;
        }
        return result;
    }

    /**
     * Tries the UUID sets in order: secondary first for models containing "P80", then primary,
     * secondary and tertiary. It disconnects only if none binds. A P80 device whose secondary set
     * fails gets the secondary set tried again after primary.
     */
    public void onGattConnected(BluetoothGatt gatt) {
        String model = connectInfo.model;
        if (model != null && model.contains("P80") && tryBindService(gatt, secondaryServiceUuid, null, secondaryAuxCharUuid, secondaryWriteCharUuid)) {
            return;
        }

        if (tryBindService(gatt, primaryServiceUuid, primaryNotifyCharUuid, primaryAuxCharUuid, primaryWriteCharUuid)) {
            return;
        }

        if (tryBindService(gatt, secondaryServiceUuid, null, secondaryAuxCharUuid, secondaryWriteCharUuid)) {
            return;
        }

        if (tryBindService(gatt, tertiaryServiceUuid, null, tertiaryAuxCharUuid, tertiaryWriteCharUuid)) {
            return;
        }

        disconnectWithError("BLE connect()连接配置流通道失败，SDK主动调用disconnect_SDK()");
        log("setCharacteristic Failed!");
    }

    public void onReceive(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // With no command in flight, any data is forwarded as a system result.
        if (this.currentCommand == null) {
            sendSystemCommand(data);
        } else {
            String type = "OTHER";
            if (protocol != null) {
                // Without a protocol every reply counts as "OTHER" and so succeeds the current
                // command.
                type = PrinterProtocol.responseType(data);
            }

            if (type.equals("SYSTEM")) {
                sendSystemCommand(data);
            } else {
                // The reply is attached before posting so the Result carries it.
                this.currentCommand.data = data;

                if (type.equals("ERROR")) {
                    failCommand(this.currentCommand);

                } else {
                    succeedCommand(this.currentCommand);
                }
                this.currentCommand = null;
                scheduleNextTask();
            }
        }
    }

    /**
     * Drops pending messages and posts MSG_WRITE in 100 ms. handleSend then sends the next queued
     * command or re-arms again.
     */
    public void scheduleNextTask() {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(MSG_WRITE, 100L);
    }

    /**
     * While the aux characteristic still holds a value, waits 200 ms and retries, up to five
     * retries (about one second). After that it sends regardless.
     */
    public void sendNextCommand(int i) {
        if (auxCharacteristic.getValue() != null && i < 5) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) { }
            sendNextCommand(i + 1);
            return;
        }

        // handleSend only calls this when the queue is not empty, so the head task becomes the
        // command in flight.
        CommandRequest remove = taskQueue.remove(0);
        this.currentCommand = remove;
        if (remove != null && !writeTask(remove)) {
            log("数据写入失败，自动断开");
        }
    }

    @Override
    public void disconnectWithError(String error) {
        // State is cleared before the base disconnect, so later callbacks see no command and no
        // bound characteristics.
        currentCommand = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
            }
        }
        gatt = null;
        writeCharacteristic = null;
        auxCharacteristic = null;
        notifyCharacteristic = null;
        super.disconnectWithError(error);
    }

    @Override
    public boolean isConnected() {
        // Reports connected only when a GATT handle and model exist, the adapter is present,
        // enabled and on, and the system's GATT connected list contains the stored address.
        if (gatt != null && connectInfo != null && connectInfo.model != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }

            if (!adapter.isEnabled()) {
                return false;
            }

            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                return false;
            }
            BluetoothManager manager = (BluetoothManager) AppContextHolder.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);


            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(connectInfo.address)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    @Override
    public void onConnectionChanged(boolean isConn) {
        // The UUID strings are decrypted once, on the first connection, with descriptorUuid null
        // serving as the guard.
        if (descriptorUuid == null) {
            descriptorUuid = HexDesCipher.decryptToString("c3ec88601127a4179a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            primaryServiceUuid = HexDesCipher.decryptToString("bc9afd2ccb0dd8c19a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            primaryWriteCharUuid = HexDesCipher.decryptToString("08f63d2cc07072d39a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            primaryAuxCharUuid = HexDesCipher.decryptToString("adec04602a2e2d779a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            primaryNotifyCharUuid = HexDesCipher.decryptToString("ced7b792f2ba1d649a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");

            secondaryServiceUuid = HexDesCipher.decryptToString("e46ba89eae79ff5650b68e89c9858a42a45d1853e446534d9db83da5b0142fc68212646bcb5846c2");
            secondaryWriteCharUuid = HexDesCipher.decryptToString("e46ba89eae79ff56e3d8841522e8ccf20e47a601bf236ff9466ffe1054204f77bbdd6438e4757a96");
            secondaryAuxCharUuid = HexDesCipher.decryptToString("e46ba89eae79ff5691bc44147ee266e8a21f05599e064d5a3fae73a19fde9fb160c4ea065b84c285");


            tertiaryServiceUuid = HexDesCipher.decryptToString("ef7659f3314393619a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            tertiaryAuxCharUuid = HexDesCipher.decryptToString("e005430bc02356819a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
            tertiaryWriteCharUuid = HexDesCipher.decryptToString("e005430bc02356819a1ad029860ff30a6723a63209b44e30db559912309489dd327520ee60f89289");
        }
        if (connectInfo.model != null) {
            // Listed model substrings get 90-byte chunks. Other models get 90 only when the OS
            // brand lookup by reflection returns the brand string checked here, and 182 otherwise,
            // including when the lookup throws.
            if (connectInfo.model.contains("P12") || connectInfo.model.contains("P15s") || connectInfo.model.contains("P15_") || connectInfo.model.contains("P50_") || connectInfo.model.contains("P50S_") || connectInfo.model.contains("P11")) {
                mtuSize = 90;
            } else {
                boolean isHarmony = false;
                try {
                    Class hw = Class.forName("com.huawei.system.BuildEx");
                    isHarmony = "Harmony".equalsIgnoreCase(hw.getMethod("getOsBrand").invoke(hw).toString());
                } catch (Throwable e) {
                }

                if (!isHarmony) {
                    mtuSize = 182;
                } else {
                    mtuSize = 90;
                }
            }
        } else {
            mtuSize = 182;
        }
        currentCommand = null;
        // Opens a direct LE connection, not auto-connect. Its events go to gattCallback, which
        // drives the rest of the setup.
        gatt = connectInfo.device.connectGatt(AppContextHolder.getInstance(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            log("mBluetoothGatt null!");
        }
    }

}
