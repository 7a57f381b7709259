// Stand-in for the BluFi library's client (no registry here serves a BluFi library). It connects to the
// device over GATT (service ffff, write ff01, notify ff02), forwards every GATT event to the caller's
// callback, sends the Wi-Fi settings in frames of its own (type, length, payload) and reports the
// device's status reply. Frames it writes: OPMODE [mode], SSID [bytes], PASSWORD [bytes], CONNECT_AP [];
// the device answers STATUS [opMode, staConnectionStatus], 0 meaning its station joined the network.
package com.yk.blufi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.yk.blufi.callback.BlufiBluetoothGattCallBack;
import com.yk.blufi.callback.BlufiCallbackMain;
import com.yk.blufi.params.BlufiConfigureParams;
import com.yk.blufi.response.BlufiStatusResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BlufiClient {
    public static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int OPMODE = 1;
    public static final int SSID = 2;
    public static final int PASSWORD = 3;
    public static final int CONNECT_AP = 4;
    public static final int STATUS = 0x10;

    private final Context context;
    private final BluetoothDevice device;
    private final Queue<byte[]> frames = new ArrayDeque<>();
    private BlufiBluetoothGattCallBack gattCallback = new BlufiBluetoothGattCallBack();
    private BlufiCallbackMain blufiCallback = new BlufiCallbackMain();
    private BluetoothGatt gatt;
    private boolean writing;
    private volatile boolean closed;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BlufiBluetoothGattCallBack callback) {
        gattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallbackMain callback) {
        blufiCallback = callback;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, new Link(), BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Sends the station settings, then asks the device to join the network.
     */
    public synchronized void configure(BlufiConfigureParams params) {
        frames.add(frame(OPMODE, new byte[]{(byte) params.getOpMode()}));
        frames.add(frame(SSID, params.getStaSSIDBytes()));
        frames.add(frame(PASSWORD, params.getStaPassword().getBytes(StandardCharsets.UTF_8)));
        frames.add(frame(CONNECT_AP, new byte[0]));
        writeNext();
    }

    /**
     * Ends the link; later GATT events are not forwarded. Safe to call more than once.
     */
    public void close() {
        closed = true;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private static byte[] frame(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    private synchronized void writeNext() {
        BluetoothGatt g = gatt;
        if (writing || frames.isEmpty() || g == null || g.getService(SERVICE) == null) {
            return;
        }
        writing = true;
        BluetoothGattCharacteristic write = g.getService(SERVICE).getCharacteristic(WRITE);
        write.setValue(frames.poll());
        g.writeCharacteristic(write);
    }

    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (closed) {
                return;
            }
            gattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (closed) {
                return;
            }
            gattCallback.onServicesDiscovered(gatt, status);
            BluetoothGattService service = gatt.getService(SERVICE);
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (closed) {
                return;
            }
            gattCallback.onDescriptorWrite(gatt, descriptor, status);
            // The caller starts configuring once the MTU is set.
            gatt.requestMtu(512);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (!closed) {
                gattCallback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (closed) {
                return;
            }
            gattCallback.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (BlufiClient.this) {
                writing = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (closed) {
                return;
            }
            gattCallback.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            if (NOTIFY.equals(characteristic.getUuid()) && value.length >= 4 && value[0] == STATUS) {
                BlufiStatusResponse response = new BlufiStatusResponse(value[3]);
                blufiCallback.onDeviceStatusResponse(BlufiClient.this, response.getStaConnectionStatus() == 0 ? 0 : 1,
                        response);
            }
        }
    }
}
