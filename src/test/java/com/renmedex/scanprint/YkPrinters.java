package com.renmedex.scanprint;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.yk.standin.D82Printer;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Starts the YK printer stand-ins for the console and the tests: the D82 printer on the loopback, and its
 * BLE side on Robolectric's shadow GATT.
 */
public final class YkPrinters {
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /**
     * Added to the notify characteristic below, so an app that looks up this descriptor to switch
     * notifications on finds it.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private YkPrinters() {
    }

    /** Starts a D82 printer on the loopback, with its BLE side at its Bluetooth address. */
    public static D82Printer install() {
        D82Printer printer = new D82Printer();
        try {
            // start declares IOException; it is rethrown unchecked so install can be called from
            // setup code without a throws clause.
            printer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The GATT side is installed only after start has succeeded. Each BLE write is handed to
        // onBleWrite, whose returned list becomes the notifications.
        installGatt(D82Printer.BT_MAC, SERVICE, WRITE, NOTIFY, printer::onBleWrite);
        return printer;
    }

    /**
     * Serves GATT links to an address: the device's service with a write and a notify characteristic;
     * each write reaches the device, and its answers come back as notifications.
     */
    public static void installGatt(String address, UUID serviceId, UUID writeId, UUID notifyId,
                                   Function<byte[], List<byte[]>> device) {
        // The interceptor runs for every connection to this address, so each link gets fresh
        // service, characteristic and descriptor objects, and no value carries over from an
        // earlier link.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyId,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(writeId,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            // In the shadow, this lets the app's setCharacteristicNotification on this
            // characteristic succeed.
            shadow.allowCharacteristicNotification(notify);
            // The app's callback is captured before it is replaced, so every override below can
            // forward to it.
            BluetoothGattCallback app = shadow.getGattCallback();
            // Events other than connection state are forwarded at once, on the caller's thread, in
            // the order the shadow raises them.
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    // As on a device, link events reach the app after the call that caused them.
                    new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, newState));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    app.onMtuChanged(g, mtu, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                    // The device handles the bytes before the app hears that the write completed,
                    // so its answers exist by then. An empty list gives the app the write
                    // confirmation and no notification.
                    List<byte[]> answers = device.apply(written.getValue());
                    app.onCharacteristicWrite(g, written, status);
                    for (byte[] answer : answers) {
                        // Every answer is set on the same notify object, so an app must read
                        // getValue inside onCharacteristicChanged. Read later, it sees only the
                        // last answer.
                        notify.setValue(answer);
                        app.onCharacteristicChanged(g, notify);
                    }
                }
            });
            // The link comes up once connectGatt has returned, as on a device.
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
        });
    }
}
