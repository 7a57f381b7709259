/*
 * Runs one Bluetooth LE GATT link to a peripheral that is described by three UUIDs: a service, a
 * write characteristic and a notification characteristic. After connect(), the GATT callbacks run
 * a chain of steps: connected, then service discovery, then notification enable, then a successful
 * descriptor write, which calls onPrepare. Outgoing packets are queued with a delay for each one
 * and go out one at a time on a Timer. The next packet is scheduled only after
 * onCharacteristicWrite reports success. A failure at any step requests a disconnect and reports a
 * BleErrorCode, and the disconnected callback then calls close() to clear the queue and release
 * the link.
 */
package com.yk.helper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.yk.YkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * ble 管理
 */
public class YKBleManager {
    private final String TAG = "YKBleManager";

    /**
     * H702
     */
    public final static String[] UUID_H702 = {"0000fff0-0000-1000-8000-00805f9b34fb", "0000fff5-0000-1000-8000-00805f9b34fb"
            , "0000fff6-0000-1000-8000-00805f9b34fb"};
    /**
     * Same layout as UUID_H702: service first, then the write characteristic, then the
     * notification characteristic, which is the order the constructor reads them in.
     */
    public final static String[] UUID_CUS = {"0000ff00-0000-1000-8000-00805f9b34fb", "0000ff02-0000-1000-8000-00805f9b34fb"
            , "0000ff01-0000-1000-8000-00805f9b34fb"};
    /**
     * This is the standard Client Characteristic Configuration descriptor, 0x2902. Writing it
     * tells the peripheral to start or stop sending notifications.
     */
    private final static String UUID_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805F9B34FB";
    /**
     * These three are set once, by the constructor, from the array it is given.
     */
    private String UUID_SERVICE;
    private String UUID_WRITE_CHARACTERISTIC;
    private String UUID_NOTIFICATION_CHARACTERISTIC;

    /**
     * 其他
     */
    private boolean isLog;//是否打印log
    /**
     * May be null, and every use of it checks for null first.
     */
    private ICallbackListener mCallbackListener;//回调监听器
    /**
     * Null before connect() and after close(), so getBluetoothGatt() and setMtu() see null then.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Created lazily by getSendCmdTimer. close() cancels and nulls it because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    private Timer sendCmdTimer;
    /**
     * A value of 0 means no MTU request is made.
     */
    private int mtu = 0;
    /**
     * This list and delayTimeList run in parallel: index i in both belongs to the same packet.
     * writeData adds to both together and tryDoWriteData removes from both together, so their
     * sizes stay equal.
     */
    private List<byte[]> dataList = new ArrayList<>();
    private List<Integer> delayTimeList = new ArrayList<>();
    private boolean canWrite = true;

    /**
     * 构造器, 传入uuid 数组
     *
     * @param uuid
     */
    public YKBleManager(String[] uuid) {
        // Fails fast on a null array or one without exactly the three roles.
        if (uuid == null || uuid.length != 3) {
            throw new IllegalArgumentException("uuid数组的长度必须为3！");
        }

        UUID_SERVICE = uuid[0];
        UUID_WRITE_CHARACTERISTIC = uuid[1];
        UUID_NOTIFICATION_CHARACTERISTIC = uuid[2];
    }

    private void logD(String msg) {
        if (isLog) {
            Log.d(TAG, msg);
        }
    }

    private void logE(String msg) {
        if (isLog) {
            Log.e(TAG, msg);
        }
    }

    /**
     * 回调错误
     *
     * @param code 错误码
     */
    private void callbackError(int code) {
        // Requests the disconnect before telling the listener. The cleanup in close() happens
        // later, when the disconnected state callback arrives.
        disconnect();

        if (mCallbackListener != null) {
            mCallbackListener.onError(code);
        }
    }

    /**
     * One Timer thread runs every scheduled send, so packets leave in the order they were queued.
     */
    private Timer getSendCmdTimer() {
        if (sendCmdTimer == null) {
            sendCmdTimer = new Timer();
        }

        return sendCmdTimer;
    }

    /**
     * peripheral是正常返回了
     *
     * @param status
     */
    private synchronized void onCharacteristicWriteCallback(int status) {
        // A failed write reports an error and disconnects. canWrite stays false until close() drops
        // the rest of the queue once the disconnect callback arrives.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Success frees the single write slot and starts the next queued packet, if there is
            // one.
            canWrite = true;
            tryDoWriteData();
        } else {
            callbackError(BleErrorCode.BLE_WRITE_DATA_FAIL);
        }
    }

    /**
     * 数据发送处理
     */
    private synchronized void tryDoWriteData() {
        // At most one write is in flight. canWrite turns true again only when
        // onCharacteristicWrite reports success (or close() empties the queue), so queued data goes
        // out strictly one packet at a time.
        if (!canWrite) {
            return;
        }

        // With an empty queue, canWrite stays true, so the next writeData call sends at once.
        if (dataList.size() > 0) {
            canWrite = false;
            // Takes the head of both lists, so packets go out first in, first out.
            final byte[] bytes = dataList.remove(0);
            int delay = delayTimeList.remove(0);
            sendCmdTimer = getSendCmdTimer();
            // The delay counts from the moment the previous write was confirmed, not from the
            // writeData call. For example, writeData(a, 0) then writeData(b, 100): a is sent at
            // once, and b is sent 100 ms after a's successful onCharacteristicWrite.
            sendCmdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A write that does not start gets no onCharacteristicWrite, so it fails here.
                    if (!doWriteData(bytes)) {
                        callbackError(BleErrorCode.BLE_WRITE_DATA_FAIL);
                    }
                }
            }, delay);
        }
    }

    /**
     * 向外设中的characteristic写入数据。
     *
     * @param data 写入的数据
     */
    @SuppressLint("MissingPermission")
    private boolean doWriteData(byte[] data) {
        // getService returns null if discovery has not finished or the device lacks the service.
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (gattService == null) {
            logD("writeData 失败, gattService为null");
            return false;
        }

        // If the characteristic is missing, setValue throws a NullPointerException, which the
        // catch below turns into false.
        BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_WRITE_CHARACTERISTIC));
        try {
            writeCharacteristic.setValue(data);
        } catch (Exception e) {
            logE("writeData 失败, e=" + e);
            e.printStackTrace();
            return false;
        }

        // The hex string is built only when logging is on.
        if (isLog) {
            String hex = YkUtil.bytesToHexString(data);
            logD("发送 长度=" + hex.length() / 2 + " hex=" + hex);
        }

        // The result only says whether the write was started. Its completion arrives in
        // onCharacteristicWrite.
        return bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 连接设备
     *
     * @param device bluetoothDevice
     */
    @SuppressLint("MissingPermission")
    public void connect(Context context, final BluetoothDevice device) {
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices. The callbacks below run on a Bluetooth binder thread, not the
        // caller's thread.
        bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // 连接或断开回调，连接成功则进行服务发现
                logD("onConnectionStateChange...status=" + status + " newState=" + newState);

                // onConnected fires before discovery, so the link is not yet usable for writeData
                // at that point.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (mCallbackListener != null) {
                        mCallbackListener.onConnected();
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Client已经断开
                    close();
                    // close() runs first, so the listener sees an empty queue and a null
                    // getBluetoothGatt(). status is not checked, so a failed connect attempt that
                    // is reported as disconnected takes the same path.
                    if (mCallbackListener != null) {
                        mCallbackListener.onDisConnected();
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                logD("onMtuChanged...status=" + status);
                // The mtu passed on is the value the stack agreed to, which may differ from the
                // one requested.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mCallbackListener != null) {
                        mCallbackListener.onMtuChange(mtu);
                    }
                } else {
                    callbackError(BleErrorCode.BLE_SET_MTU_FAIL);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // 服务发现回调, 使能通知
                logD("onServicesDiscovered...status=" + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // true only means the descriptor write was started. onPrepare waits for
                    // onDescriptorWrite.
                    boolean enable = enableNotification(gatt, true);
                    logD("enableNotification=" + enable);
                    if (!enable) {
                        callbackError(BleErrorCode.BLE_ERROR_OPEN_NOTIFY_FAIL);
                    }
                } else {
                    callbackError(BleErrorCode.BLE_ERROR_DISCOVERY_SERVER_FAIL);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                logD("onCharacteristicRead...status=" + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                logD("onCharacteristicWrite...status=" + status);
                onCharacteristicWriteCallback(status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The value is read and logged before the UUID filter, so notifications from other
                // characteristics show up in the log too.
                final byte[] data = characteristic.getValue();
                if (isLog) {
                    String hex = YkUtil.bytesToHexString(data);
                    logD("收到消息=" + hex);
                }
                if (!characteristic.getUuid().equals(UUID.fromString(UUID_NOTIFICATION_CHARACTERISTIC))) {
                    // 收到非 指定的characteristic uuid, 不做处理了
                    return;
                }

                if (mCallbackListener != null) {
                    mCallbackListener.onAcceptData(data);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                logD("onDescriptorRead...status=" + status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                logD("onDescriptorWrite...status=" + status);

                // Only the configuration descriptor of the notification characteristic moves the
                // chain on. Any other descriptor write is just logged.
                if (descriptor.getUuid().equals(UUID.fromString(UUID_NOTIFICATION_DESCRIPTOR))
                        && descriptor.getCharacteristic().getUuid().equals(UUID.fromString(UUID_NOTIFICATION_CHARACTERISTIC))) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // 使能通知成功, 可向设备写数据了
                        if (mCallbackListener != null) {
                            mCallbackListener.onPrepare();
                        }
                    } else {
                        callbackError(BleErrorCode.BLE_ERROR_OPEN_NOTIFY_FAIL);
                    }
                }
            }
        }, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * 请求设置 mtu
     *
     * @param mGatt
     */
    private void setMtu(BluetoothGatt mGatt) {
        // An mtu of 0, or no connection, means no request is sent.
        if (mtu == 0 || mGatt == null) {
            return;
        }
        // true only means the request was sent. The result arrives in onMtuChanged.
        boolean result = mGatt.requestMtu(mtu);//mGatt是当前连接
        logD("设置mtu 成功? = " + result);
    }

    /**
     * 启用/禁用 characteristic
     *
     * @param bluetoothGatt
     * @param enable        {@literal true} 启用  {@literal false} 禁用
     * @return
     */
    @SuppressLint("MissingPermission")
    public boolean enableNotification(BluetoothGatt bluetoothGatt, boolean enable) {
        // Each missing piece, whether service, characteristic or descriptor, returns false, and
        // the caller reports BLE_ERROR_OPEN_NOTIFY_FAIL.
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (bluetoothGattService == null) {
            logD("enableNotification bluetoothGattService为null");
            return false;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(UUID_NOTIFICATION_CHARACTERISTIC));

        if (characteristic == null) {
            logD("enableNotification characteristic为null");
            return false;
        }

        // This enables delivery on the phone side only. The peripheral starts sending once the
        // descriptor below has been written.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            logD("enableNotification bluetoothGatt.setCharacteristicNotification为false");
            return false;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(UUID_NOTIFICATION_DESCRIPTOR));
        if (null == clientConfig) {
            logD("enableNotification clientConfig为null");
            return false;
        }

        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);// 开启通知
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);// 关闭通知
        }

        // Asynchronous: the outcome comes back in onDescriptorWrite.
        return bluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * 关闭连接
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        // This only requests the disconnect. Resources are released in close() when the
        // disconnected callback arrives.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * 关闭/释放资源
     */
    @SuppressLint("MissingPermission")
    public synchronized void close() {
        // Pending packets are dropped so a later connection does not send stale data, and the
        // next write on it may go out.
        clearData();
        canWrite = true;

        if (bluetoothGatt != null) {
            // Nulling the field makes later setMtu calls skip the request.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        if (sendCmdTimer != null) {
            // cancel() discards any send that is still scheduled. Nulling the field lets
            // getSendCmdTimer create a fresh Timer for the next connection.
            sendCmdTimer.cancel();
            sendCmdTimer = null;
        }
    }

    /**
     * Clears both lists together so they stay aligned.
     */
    private void clearData() {
        dataList.clear();
        delayTimeList.clear();
    }

    //**************************************************   需要对外暴露的接口    ****************************************************************

    /**
     * 设置log
     *
     * @param log
     */
    public void setLog(boolean log) {
        // Also decides whether the hex strings used for logging are built at all.
        isLog = log;
    }

    /**
     * 设置监听
     *
     * @param callbackListener
     */
    public void setCallbackListener(ICallbackListener callbackListener) {
        // Can be replaced at any time. Passing null silences all callbacks.
        mCallbackListener = callbackListener;
    }

    /**
     * Null when not connected or after close().
     */
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * 设置mtu
     *
     * @param mtu
     */
    public void setMtu(int mtu) {
        // The value is requested at once on the current connection, if there is one. Nothing else
        // in this class sends it later.
        this.mtu = mtu;
        setMtu(bluetoothGatt);
    }

    /**
     * 请在 onPrepare 之后调用
     *
     * @param data      要发送的数据
     * @param delayTime 发送前的延时(毫秒)
     */
    public synchronized void writeData(byte[] data, int delayTime) {
        // If this is called while connected but before service discovery, doWriteData finds no
        // service, reports BLE_WRITE_DATA_FAIL and disconnects.
        dataList.add(data);
        delayTimeList.add(delayTime);
        // Synchronized together with close() and the write callback, so the queue and canWrite
        // always change together.
        tryDoWriteData();
    }

    /**
     * ble 错误码
     */
    public interface BleErrorCode {
        /**
         * 发现服务失败
         */
        int BLE_ERROR_DISCOVERY_SERVER_FAIL = -777;
        /**
         * 开启通知失败
         */
        int BLE_ERROR_OPEN_NOTIFY_FAIL = -778;
        /**
         * 设置 mtu 失败
         */
        int BLE_SET_MTU_FAIL = -779;
        /**
         * 写入数据失败
         */
        int BLE_WRITE_DATA_FAIL = -780;
    }

    /**
     * ble事件回调
     */
    public interface ICallbackListener {
        /**
         * Called after the notification descriptor write succeeds. From here on, writeData can
         * reach the device.
         */
        void onPrepare();

        /**
         * Called as soon as the link is up, before service discovery starts.
         */
        void onConnected();

        /**
         * Called after close() has cleared the queue and released the link.
         */
        void onDisConnected();

        /**
         * Receives the raw bytes of each notification from the notification characteristic.
         */
        void onAcceptData(byte[] data);

        /**
         * Receives one of the BleErrorCode values, after a disconnect has already been requested.
         */
        void onError(int errCode);

        /**
         * Receives the MTU agreed after a successful request.
         */
        void onMtuChange(int mtu);
    }

    /**
     * Holds the same UUIDs as UUID_CUS, named by role.
     */
    private interface UUID_CUS_DEFINE {
        String UUID_NOTIFICATION_CHARACTERISTIC = "0000ff01-0000-1000-8000-00805f9b34fb";
        String UUID_SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
        String UUID_WRITE_CHARACTERISTIC = "0000ff02-0000-1000-8000-00805f9b34fb";
    }

    /**
     * Holds the same UUIDs as UUID_H702, named by role.
     */
    private interface UUID_H702_DEFINE {
        String UUID_NOTIFICATION_CHARACTERISTIC = "0000fff6-0000-1000-8000-00805f9b34fb";
        String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
        String UUID_WRITE_CHARACTERISTIC = "0000fff5-0000-1000-8000-00805f9b34fb";
    }
}
