/*
 * Receives link events, which DeviceBase posts to the main handler.
 */
package app.printer.callback;

public interface ConnectListener {
    void onConnected();

    void onConnectFailed(String message);

    void onDisconnected();
}
