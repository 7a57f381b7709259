/*
 * Manages one RFCOMM socket at a time and reports to a Handler. connect() does the setup on the
 * caller's thread, then a daemon thread forwards incoming chunks until the stream ends or fails.
 * The socket and the state share the object's lock, so stop() from any thread closes the socket
 * the other methods use. Every path that loses the link ends in stop(), which posts STATE_NONE
 * only once.
 */
package brivozo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth SPP link to the printer. Each state change is posted to the handler as message 1
 * (arg1 = state), and each read as message 2 holding exactly the bytes read.
 */
public class PrinterConnection {
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private BluetoothSocket socket;
    private int state = STATE_NONE;

    public PrinterConnection(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        // Posted while the lock is held, so state messages arrive in the order the states were
        // set.
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Blocks until the link is up or has failed. */
    public void connect(BluetoothDevice device) {
        // Closes any earlier socket first, so only one link is open at a time.
        stop();
        setState(STATE_CONNECTING);
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Published before the blocking connect, so a stop() from another thread can close it
            // and make connect() fail.
            synchronized (this) {
                this.socket = socket;
            }
            socket.connect();
            InputStream in = socket.getInputStream();
            setState(STATE_CONNECTED);
            Thread reader = new Thread(() -> read(socket, in), "BrivoZo read");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | SecurityException e) {
            Log.e("BrivoZo", "connect:" + e.getMessage());
            stop();
        }
    }

    private void read(BluetoothSocket socket, InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                // The buffer is overwritten by the next read, so each message carries its own
                // copy.
                handler.obtainMessage(2, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
            }
        } catch (IOException e) {
            Log.e("BrivoZo", "read:" + e.getMessage());
        }
        synchronized (this) {
            // A reader whose socket has already been replaced leaves the newer link open.
            if (this.socket == socket) {
                stop();
            }
        }
    }

    /** Sends the bytes in order; does nothing unless connected. */
    public synchronized void write(byte[] data) {
        if (state != STATE_CONNECTED) {
            return;
        }
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            Log.e("BrivoZo", "write:" + e.getMessage());
            stop();
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BrivoZo", "close:" + e.getMessage());
            }
            socket = null;
        }
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }
}
