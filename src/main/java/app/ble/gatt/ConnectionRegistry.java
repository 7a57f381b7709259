/*
 * Creates one Connection per channel number on first use and caches it. A lookup returns the
 * stored instance. With autoCreate, a missing instance for 0, 1, 2 or 5 is built and stored.
 */
package app.ble.gatt;

import java.util.HashMap;
import java.util.Map;

import app.channel.Connection;
import app.channel.UsbConnection;

/**
 * <p>按通道号保存并提供底层连接实现，需要时自动创建。</p>
 */
public abstract class ConnectionRegistry {

    /** 通道号 -> Connection 实例 */
    private final Map<Integer, Connection> channels = new HashMap<>();

    /** 本类中未使用的映射 */
    private final Map<Integer, Object> extras = new HashMap<>();

    /**
     * <p>按通道号获取连接实例，支持新建。</p>
     *
     * @param type     通道号（0: Wifi; 1: 蓝牙 Socket; 2: BLE; 5: UsbConnection）
     * @param autoCreate 若不存在能否自动创建
     * @return 连接实例或 null
     */
    public Connection getChannel(int type, boolean autoCreate) {
        Connection connection = channels.get(type);
        if (connection == null && autoCreate) {
            // The default case returns before put, so an unknown number such as 3 returns null and
            // is never stored.
            switch (type) {
                default:
                    return null;
                case 0:
                    connection = new WifiConnection();
                    break;
                case 1:
                    connection = new BluetoothConnection();
                    break;
                case 2:
                    connection = new BleGattDevice();
                    break;
                case 5:
                    connection = new UsbConnection();
                    break;
            }
            // Once stored, the same instance comes back for that number on later calls, even with
            // autoCreate false.
            channels.put(type, connection);
        }
        return connection;
    }
}
