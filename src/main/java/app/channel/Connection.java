package app.channel;

/**
 * A printer link of one kind (Wi-Fi, Bluetooth socket, BLE, USB).
 */
public interface Connection {
}
