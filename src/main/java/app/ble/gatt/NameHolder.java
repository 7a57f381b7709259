package app.ble.gatt;

/**
 * Carries the device whose name is being checked.
 */
public interface NameHolder {
}
