/*
 * Every callback runs on the Looper passed in, so the printer's start, send, read and other
 * handlers run one after another on that one thread.
 */
package app.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The printer's worker: start (100), write (101), read (102); other steps go to the link.
 */
final class WorkerHandler extends Handler {
    private final PrinterBase printer;

    WorkerHandler(PrinterBase printer, Looper looper) {
        super(looper);
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Code 100 always passes true; TransportBase ignores the flag and makes its own
                // connect attempt.
                printer.onConnectionChanged(true);
                break;
            case 101:
                printer.handleSend(msg);
                break;
            case 102:
                printer.handleRead(msg);
                break;
            default:
                // Other codes reach the printer's own hook; TransportBase handles its retry and
                // timeout codes there.
                printer.onHandleMessage(msg);
                break;
        }
    }
}
