/*
 * Keeps a static map from Bluetooth address to printer and hooks RFCOMM socket creation so that
 * each socket gets its own shadow. For a known address, a daemon thread waits until the app
 * connects, then runs the printer with the app's writes as its input and the socket's input feeder
 * as its output. The map lives until Robolectric calls reset between tests, so each test installs
 * what it needs.
 */
package com.renmedex.scanprint;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugs printer stand-ins into Robolectric's shadow Bluetooth socket (set as a shadow in
 * robolectric.properties): an RFCOMM socket to an address where a printer is installed reaches that
 * printer once connected; a socket to any other address is refused on connect.
 */
@Implements(BluetoothDevice.class)
public class SppPrinters extends ShadowBluetoothDevice {
    /** A printer stand-in: it reads what the app writes and writes its answers, until the link ends. */
    public interface Printer {
        void serve(InputStream fromApp, OutputStream toApp) throws IOException;
    }

    /**
     * Keyed by the address exactly as the device reports it; the map is concurrent because
     * installs and socket creation can come from different threads.
     */
    private static final Map<String, Printer> printers = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    public static void install(String address, Printer printer) {
        printers.put(address, printer);
    }

    /** Installs a printer whose device reports this name. */
    public static void install(String address, String name, Printer printer) {
        install(address, printer);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
    }

    @Resetter
    public static void reset() {
        // Clearing the printers together with the base shadow's state means no printer from one
        // test answers in the next.
        printers.clear();
        ShadowBluetoothDevice.reset();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Robolectric's shadow keeps one socket for all devices; each link gets its own.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // device is the real BluetoothDevice behind this shadow, so the printer is chosen by the
        // socket's remote address.
        Printer printer = printers.get(device.getAddress());
        if (printer == null) {
            shadow.setConnectException(new IOException("No printer at " + device.getAddress()));
            socket.close(); // the shadow throws the connect exception only on a closed socket
            return socket;
        }
        Thread thread = new Thread(() -> {
            OutputStream toApp = shadow.getInputStreamFeeder();
            try {
                // Polls every 5 ms for the app's connect, so the printer starts only on a live
                // link.
                while (!socket.isConnected()) {
                    Thread.sleep(5);
                }
                // An IOException or interrupt from serve ends the link quietly, and closing toApp
                // in finally lets the app read end of stream whenever the printer stops.
                printer.serve(new LinkInput(socket, shadow.getOutputStreamSink()), toApp);
            } catch (IOException | InterruptedException ignored) {
                // The link ends.
            } finally {
                try {
                    toApp.close();
                } catch (IOException ignored) {
                    // Already closed.
                }
            }
        }, "printer " + device.getAddress());
        // As a daemon, a printer still serving at exit doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** What the app wrote; it ends when the app closes the socket, whichever thread wrote last. */
    private static final class LinkInput extends InputStream {
        private final BluetoothSocket socket;
        private final InputStream sink;

        LinkInput(BluetoothSocket socket, InputStream sink) {
            this.socket = socket;
            this.sink = sink;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The byte is masked to 0..255 so that a 0xFF byte isn't taken for the -1 that marks
            // end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            while (true) {
                // Reads only what is available, so the call never blocks on the sink and can
                // notice the socket closing; bytes already written are still returned before -1.
                int available = sink.available();
                if (available > 0) {
                    int read = sink.read(buffer, offset, Math.min(length, available));
                    synchronized (sink) {
                        sink.notifyAll(); // the pipe leaves a writer waiting for room up to a second
                    }
                    return read;
                }
                if (!socket.isConnected()) {
                    return -1;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt surfaces as an IOException, which the printer thread treats as
                    // the link ending.
                    throw new IOException(e);
                }
            }
        }
    }
}
