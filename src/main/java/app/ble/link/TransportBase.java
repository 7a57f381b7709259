/*
 * Stream-based link whose worker messages drive connection: start makes one attempt, retry
 * reconnects with retrying, and timeout schedules another write.
 */
package app.ble.link;

import android.os.Message;

import app.ble.gatt.PrinterBase;
import app.command.CommandRequest;

/**
 * A printer link over a byte stream. Its worker connects on start (100), retries on 103, and
 * starts the write/read loop on 104.
 */
public abstract class TransportBase extends PrinterBase {
    protected TransportBase() {
        // The queue is created in the constructor, so it exists before any worker message arrives.
        connection = new ConnectionManager(this);
    }

    public abstract void connect(boolean retryOnFailure);

    public void registerStateReceiver() {
    }

    public void handleRetry(Message msg) {
        // The message is ignored; every retry connects with retry on failure.
        connect(true);
    }

    /**
     * Writes bytes that are already encoded, at once.
     */
    public void sendData(byte[] data) {
        // Raw bytes are wrapped as a PRINT_IMG request with no name, no notify and no callback.
        writeTask(new CommandRequest("PRINT_IMG", null, false, data, null));
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // One attempt without retry; startConnection runs only if isConnected reports the link up
        // afterwards, and otherwise nothing is posted here.
        connect(false);
        if (isConnected()) {
            startConnection();
        }
    }

    @Override
    public void onConnected() {
        registerStateReceiver();
        getConnection().startPrintThread();
    }

    @Override
    public void onHandleMessage(Message message) {
        if (message.what == MSG_WAIT) {
            handleRetry(message);
        } else if (message.what == MSG_TIMEOUT) {
            sendDelayed(MSG_WRITE);
        }
    }
}
