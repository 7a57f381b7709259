// Stand-in for the JxPrinter label printer, a Bluetooth SPP device (see the class comment).
package jxprinter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the JxPrinter label printer, a Bluetooth SPP device. It reads the frames the app
 * writes (51 78, command, direction, length low and high, data, CRC-8, FF) and answers from its own
 * state: the status byte, the battery level, its firmware version, and after each job's feed the
 * job's result frame. A job fails with the cover open, when overheated, or when the paper runs out
 * (each row printed uses one row of paper). The state starts from the system properties
 * jxprinter.paper (rows of paper left), jxprinter.coverOpen, jxprinter.overheated,
 * jxprinter.battery (percent) and jxprinter.firmware.
 */
public class JxPrinterStandIn {
    public volatile int paperRows = Integer.getInteger("jxprinter.paper", 100000);
    public volatile boolean coverOpen = Boolean.getBoolean("jxprinter.coverOpen");
    public volatile boolean overheated = Boolean.getBoolean("jxprinter.overheated");
    public volatile int battery = Integer.getInteger("jxprinter.battery", 87);
    public volatile String firmware = System.getProperty("jxprinter.firmware", "V1.0.2");
    /** The last density set, and the rows and dots printed so far. */
    public volatile int density;
    public volatile int printedRows;
    public volatile int printedDots;
    // The error that stopped the job under way: 1 no paper, 2 cover open, 3 overheated.
    private int jobError;

    /** Serves one link until the app closes it. */
    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        DataInputStream in = new DataInputStream(fromApp);
        while (true) {
            if (in.readUnsignedByte() != 0x51 || in.readUnsignedByte() != 0x78) continue;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            byte[] data = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(data);
            if (in.readByte() != crc8(data) || in.readUnsignedByte() != 0xFF) continue;
            byte[] reply = answer(command, data);
            if (reply != null) {
                toApp.write(reply);
                toApp.flush();
            }
        }
    }

    private byte[] answer(int command, byte[] data) {
        switch (command) {
            case 0xA1: {
                // The feed ends the job.
                int result = jobError != 0 ? jobError : error();
                jobError = 0;
                paperRows = Math.max(0, paperRows - ((data[0] & 0xFF) | (data[1] & 0xFF) << 8));
                return frame(0xC1, (byte) (result == 0 ? 0xAA : result));
            }
            case 0xA2:
                if (jobError == 0) jobError = error();
                if (jobError == 0) {
                    paperRows--;
                    printedRows++;
                    for (byte dots : data) {
                        printedDots += Integer.bitCount(dots & 0xFF);
                    }
                }
                return null;
            case 0xA3: {
                // 0x08: thermal paper sensor; 0x20 paper, 0x10 overheated, 0x04 cover open.
                int status = 0x08 | (paperRows > 0 ? 0x20 : 0) | (overheated ? 0x10 : 0) | (coverOpen ? 0x04 : 0);
                return new byte[] {0x1B, 0x05, (byte) status, 0x0D, 0x0A};
            }
            case 0xA4:
                density = data[0];
                return null;
            case 0xA8: {
                // Three bytes of hardware details, then the version in six bytes, NUL-padded.
                byte[] info = new byte[10];
                byte[] version = firmware.getBytes();
                System.arraycopy(version, 0, info, 3, Math.min(6, version.length));
                return frame(0xA8, info);
            }
            case 0xAB:
                return new byte[] {0x10, 0x04, 0x08, (byte) (battery >> 8), (byte) battery, (byte) 0xAA};
            default:
                return null;
        }
    }

    private int error() {
        return coverOpen ? 2 : overheated ? 3 : paperRows <= 0 ? 1 : 0;
    }

    private static byte[] frame(int command, byte... data) {
        byte[] frame = new byte[data.length + 8];
        frame[0] = 0x51;
        frame[1] = 0x78;
        frame[2] = (byte) command;
        frame[3] = 1;
        frame[4] = (byte) data.length;
        frame[5] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 2] = crc8(data);
        frame[frame.length - 1] = (byte) 0xFF;
        return frame;
    }

    private static byte crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = ((crc << 1) ^ ((crc & 0x80) != 0 ? 0x07 : 0)) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
