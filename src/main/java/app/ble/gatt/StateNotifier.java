/*
 * Relays a connection state to the owner's ConnectListener: state 1 calls onConnected, 2
 * disconnects the owner and then reports onConnectFailed with data, and 3 calls onDisconnected.
 * Any other state, or a missing listener, does nothing.
 */
package app.ble.gatt;

import app.printer.callback.ConnectListener;

public final class StateNotifier implements Runnable {

    public final int state;
    public final DeviceBase owner;
    public final String data;

    public StateNotifier(DeviceBase owner, int state, String dat) {
        this.owner = owner;
        this.state = state;
        this.data = dat;
    }

    @Override
    public final void run() {
        DeviceBase owner = this.owner;
        ConnectListener listener = owner.connectListener;
        if (listener == null) {
            return;
        }
        int i = this.state;
        if (i != 1) {
            if (i != 2) {
                if (i == 3) {
                    listener.onDisconnected();
                    return;
                }
                return;
            }
            owner.disconnect("SDK 连接失败, connectListener 触发 disconnect_SDK() 断开连接");
            this.owner.connectListener.onConnectFailed(this.data);
            return;
        }
        listener.onConnected();
    }
}
