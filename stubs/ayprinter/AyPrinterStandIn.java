// Stand-in for an AyPrinter label printer (a device): it reads the SDK's command frames (PrinterCommandBase's
// layout: 0x1F 0x11, code, payload length low and high, payload) over any byte stream (a Bluetooth socket, a
// TCP connection) and answers from its own state: status byte, battery, firmware version and serial number
// as text, and for a print job (ENABLE ... image frames ... DISENABLE) first its status, then 0xAA once
// printed, or 0xFF and the status code when it cannot print. It keeps every byte it gets: a firmware
// update's bytes are no frames.
package ayprinter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AyPrinterStandIn {
    public volatile boolean coverOpen;
    public volatile int labels = 10;
    public volatile int battery = 76;
    public final String name;
    public final String version;
    public final String serialNumber;
    /** Command codes of every frame received, in order. */
    public final List<Integer> received = new ArrayList<>();
    /** Every byte received, as it came (a firmware update's bytes are not frames). */
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /** Image rows of each finished print job. */
    public final List<Integer> printedRows = new ArrayList<>();
    private int jobRows = -1;

    public AyPrinterStandIn(String name, String version, String serialNumber) {
        this.name = name;
        this.version = version;
        this.serialNumber = serialNumber;
    }

    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        DataInputStream in = new DataInputStream(new FilterInputStream(fromApp) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    bytes.write(b);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                if (read > 0) {
                    bytes.write(buffer, offset, read);
                }
                return read;
            }
        });
        try {
            while (true) {
                if (in.readUnsignedByte() != 0x1F || in.readUnsignedByte() != 0x11) {
                    continue;
                }
                int code = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(payload);
                synchronized (received) {
                    received.add(code);
                }
                byte[] reply = answer(code, payload);
                if (reply != null) {
                    toApp.write(reply);
                    toApp.flush();
                }
                if (code == 0x04 && jobRows >= 0) {
                    finishJob(toApp);
                }
            }
        } catch (EOFException end) {
            // The link ends.
        }
    }

    private int status() {
        return coverOpen ? 0x06 : labels <= 0 ? 0x04 : battery < 10 ? 0x08 : 0x00;
    }

    private byte[] answer(int code, byte[] payload) {
        switch (code) {
            case 0x2D: // STATUS
                return new byte[] {(byte) status()};
            case 0x2B: // BATTERVOL: charging flag, level
                return new byte[] {0, (byte) battery};
            case 0x26: // VERSION
                return version.getBytes(StandardCharsets.US_ASCII);
            case 0x20: // SN
                return serialNumber.getBytes(StandardCharsets.US_ASCII);
            case 0x21: // NAME
                return name.getBytes(StandardCharsets.US_ASCII);
            case 0x03: // ENABLE: a job starts
                jobRows = 0;
                return null;
            case 0x40: // IMAGE: bytes a row, rows, rows
                if (jobRows >= 0) {
                    jobRows += (payload[2] & 0xFF) | (payload[3] & 0xFF) << 8;
                }
                return null;
            default:
                return null;
        }
    }

    private void finishJob(OutputStream toApp) throws IOException {
        int status = status();
        toApp.write(status);
        toApp.flush();
        try {
            Thread.sleep(100 + jobRows / 8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (status == 0x06 || status == 0x04) {
            toApp.write(new byte[] {(byte) 0xFF, (byte) status});
        } else {
            labels--;
            battery--;
            printedRows.add(jobRows);
            toApp.write(0xAA);
        }
        toApp.flush();
        jobRows = -1;
    }
}
