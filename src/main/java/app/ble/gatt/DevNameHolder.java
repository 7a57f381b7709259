/*
 * Carries the device back to the name-check code through NameHolder.
 */
package app.ble.gatt;

public final class DevNameHolder implements NameHolder {
    public final BleCommandDevice owner;

    public DevNameHolder(BleCommandDevice owner) {
        this.owner = owner;
    }
}
