package model;

/**
 * The Bluetooth link's states, as BluetoothPrinterManager reports them to its ConnectionCallback.
 */
public enum BluetoothState {
    BT_Connecting,
    BT_Connected,
    BT_ConnectFailed,
    BT_Disconnected,
    BT_Pairing,
    BT_Paired,
    BT_PairFailed;

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
