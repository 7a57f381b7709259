/*
 * Base for printer links: subclasses supply isConnected and disconnect(reason), and the base turns
 * state changes into StateNotifier posts on the main handler. Connect posts code 1, failure code 2
 * with its message, and disconnect code 3.
 */
package app.ble.gatt;

import android.util.Log;

import app.channel.Connection;
import app.printer.MainThread;
import app.printer.callback.ConnectListener;

/**
 * A printer link's state: connected, and its connect, failure and disconnect notices, delivered
 * to the listener on the main thread.
 */
public abstract class DeviceBase implements Connection, PrinterConnector {
    public ConnectListener connectListener;
    public volatile boolean connected;
    public volatile boolean active;

    public abstract boolean isConnected();

    public abstract void disconnect(String reason);

    public void disconnect() {
        disconnect("SDK disconnect");
    }

    public void onConnected() {
    }

    /**
     * Marks the link up once, starts its work and tells the listener.
     */
    public void startConnection() {
        // The connected flag stops a second call from running onConnected again or posting a
        // second connect notice.
        if (connected) {
            return;
        }
        connected = true;
        active = true;
        // onConnected runs with both flags already true.
        onConnected();
        MainThread.getInstance().handler.post(new StateNotifier(this, 1, null));
    }

    public void notifyConnectFailed(String message) {
        MainThread.getInstance().handler.post(new StateNotifier(this, 2, message));
    }

    public void notifyDisconnected() {
        // active drops at once on the calling thread, while the listener hears of it later on the
        // main thread.
        active = false;
        MainThread.getInstance().handler.post(new StateNotifier(this, 3, null));
    }

    public void reportError(String message) {
        log(message);
        notifyConnectFailed(message);
    }

    /**
     * Unlike reportError, this posts no failure notice itself; any notice is left to the
     * subclass's disconnect(reason).
     */
    public void disconnectWithError(String error) {
        log(error);
        disconnect(error);
    }

    public void log(String message) {
        Log.d("PrinterSDK", message);
    }
}
