package listener;

import model.BluetoothState;

public interface ConnectionCallback {
    void onStateChanged(BluetoothState state, String name, String address);

    void onInvalidAddress();
}
