/*
 * Builds every command through frame, so all commands share one layout and differ only in code and
 * payload. Images go in two steps: imageData turns a bitmap into a one-bit raster, then query
 * slices that raster into bands, encodes each band with NativeManage.code using the set's
 * codeType, wraps it in an IMAGE frame, and hands the whole list to the callback. Commands without
 * arguments are frames with an empty payload; the setters put their argument into one, two or four
 * payload bytes.
 */
package app.printer.protocol;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.callback.ResultCallback;

import com.galnotra.libnative.NativeManage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frame every command set builds: 0x1F 0x11, the command code, the payload length (two bytes,
 * low first) and the payload. A set's constructor gives the length of the marker that closes its
 * image data (2: the print job carries only ENABLE and DISENABLE around the image) and the
 * NativeManage code its image rows are encoded with.
 */
public class PrinterCommandBase implements PrinterProtocol {
    /**
     * Package-private so PrinterProtocol.responseType recognises printer notices by the same two
     * bytes; changing them changes that classification too.
     */
    static final byte[] HEADER = {0x1F, 0x11};
    /**
     * Command code of each image band frame built by query.
     */
    public static final int IMAGE = 0x40;
    public static final int INIT = 0x41;
    /**
     * Image rows in one chunk.
     */
    static final int BAND_ROWS = 64;

    /**
     * Passed unchanged as the size argument of onImageReady, both for empty input and for chunk
     * lists.
     */
    private final int markerLength;
    /**
     * Selects the NativeManage encoding applied to each band; 0 for sets built with the
     * no-argument constructor.
     */
    private final int codeType;

    public PrinterCommandBase() {
        this(1, 0);
    }

    public PrinterCommandBase(int markerLength, int codeType) {
        this.markerLength = markerLength;
        this.codeType = codeType;
    }

    /**
     * Layout: HEADER, code, length low byte, length high byte, payload, so a frame is always 5 +
     * payload.length bytes. Example: frame(0x10, 5) gives 1F 11 10 01 00 05. The code keeps its
     * low 8 bits and the length field its low 16 bits.
     */
    public static byte[] frame(int code, byte... payload) {
        // copyOf sizes the array and already places the header, leaving the remaining bytes zero
        // until they are filled below.
        byte[] frame = Arrays.copyOf(HEADER, HEADER.length + 3 + payload.length);
        frame[2] = (byte) code;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        return frame;
    }

    /**
     * One bit a pixel, most significant first, rows padded to whole bytes: set where the pixel is
     * opaque and darker than the threshold.
     */
    @Override
    public byte[] imageData(int threshold, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: width 10 gives rowBytes 2, so pixels 8 and 9 land in the top two bits of each
        // row's second byte and its last six bits stay 0.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // Integer-weighted grey at 30/59/11 percent; pure red (255, 0, 0) gives 7650 / 100
                // = 76, so it prints only when threshold is above 76.
                int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                // Pixels with alpha below 128 are always blank; a threshold of 0 leaves the whole
                // raster blank, and 256 or more marks every opaque pixel, since grey never exceeds
                // 255.
                if (Color.alpha(pixel) >= 128 && grey < threshold) {
                    // Bit 7 holds the leftmost pixel of each byte: x = 9 sets 0x80 >> 1 = 0x40 in
                    // byte 1 of its row.
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * Cuts the rows into IMAGE frames of BAND_ROWS rows (payload: bytes a row and rows, two bytes
     * each, then the encoded rows) and hands them to the callback with the set's marker length.
     */
    @Override
    public void query(String key, int type, byte[] data, int width, int height, ResultCallback callback) {
        // Null data or no rows yields a null list, not an empty one, so the callback has to handle
        // null.
        if (data == null || height <= 0) {
            callback.onImageReady(key, markerLength, null);
            return;
        }
        // Bytes per row are derived from the total, e.g. 200 bytes over 100 rows gives 2; bytes
        // past height * rowBytes are never sent, and data shorter than height gives 0, so every
        // band is empty.
        int rowBytes = data.length / height;
        List<byte[]> chunks = new ArrayList<>();
        for (int row = 0; row < height; row += BAND_ROWS) {
            // Example: height 150 gives bands of 64, 64 and 22 rows, so three IMAGE frames.
            int rows = Math.min(BAND_ROWS, height - row);
            // copyOfRange gives NativeManage.code a fresh array holding only this band's rows.
            byte[] band = NativeManage.code(codeType,
                    Arrays.copyOfRange(data, row * rowBytes, (row + rows) * rowBytes));
            byte[] payload = new byte[4 + band.length];
            // rowBytes and rows go as little-endian 16-bit values like the frame's length field;
            // rowBytes 48 and rows 64 give 30 00 40 00.
            payload[0] = (byte) rowBytes;
            payload[1] = (byte) (rowBytes >> 8);
            payload[2] = (byte) rows;
            payload[3] = (byte) (rows >> 8);
            System.arraycopy(band, 0, payload, 4, band.length);
            // One frame per band, so an encoded band plus the 4 bytes in front of it must fit the
            // 16-bit length field.
            chunks.add(frame(IMAGE, payload));
        }
        // Called synchronously, once, with frames in row order, top band first.
        callback.onImageReady(key, markerLength, chunks);
    }

    @Override
    public byte[] initCommand() {
        // Unless a set overrides this, its init command is the name query (code 0x21), not the
        // INIT frame returned by getInit.
        return nameCmd();
    }

    @Override
    public byte[] getInit() {
        return frame(INIT);
    }

    @Override
    public byte[] getHeader() {
        // This base set adds no header bytes; getFooter likewise returns null.
        return null;
    }

    @Override
    public byte[] getFooter() {
        return null;
    }

    @Override
    public byte[] setSpeedCmd(float speed) {
        // Speed goes in tenths, rounded to the nearest: 2.5 and 2.54 both become 25; above 25.5
        // the byte wraps, e.g. 30.0 gives 300, sent as 0x2C.
        return frame(0x11, (byte) Math.round(speed * 10));
    }

    @Override
    public byte[] setPaperSizeCmd(int[] size) {
        // Both entries go as little-endian 16-bit values, e.g. {400, 300} gives 90 01 2C 01; the
        // array needs at least two entries.
        return frame(0x18, (byte) size[0], (byte) (size[0] >> 8), (byte) size[1], (byte) (size[1] >> 8));
    }

    @Override
    public byte[] setDensityCmd(int value) {
        // Only the low byte of value is sent, so 260 goes as 4; the same holds for shut time,
        // paper type and page number.
        return frame(0x10, (byte) value);
    }

    @Override
    public byte[] setShutTimeCmd(int value) {
        return frame(0x12, (byte) value);
    }

    @Override
    public byte[] setPaperTypeCmd(int value) {
        return frame(0x14, (byte) value);
    }

    @Override
    public byte[] pageNumCmd(int value) {
        return frame(0x16, (byte) value);
    }

    @Override
    public byte[] lineDotsCmd(int value) {
        // Two bytes, low first: 384 dots become 80 01.
        return frame(0x17, (byte) value, (byte) (value >> 8));
    }

    @Override
    public byte[] openCmd() {
        // Every command from here on has an empty payload, so each is five bytes: 1F 11, its code,
        // then 00 00.
        return frame(0x01);
    }

    @Override
    public byte[] closeCmd() {
        return frame(0x02);
    }

    @Override
    public byte[] enableCmd() {
        return frame(0x03);
    }

    @Override
    public byte[] disableCmd() {
        return frame(0x04);
    }

    @Override
    public byte[] backoffCmd() {
        return frame(0x05);
    }

    @Override
    public byte[] wakeupCmd() {
        return frame(0x06);
    }

    @Override
    public byte[] enableRbCmd() {
        return frame(0x07);
    }

    @Override
    public byte[] disableRbCmd() {
        return frame(0x08);
    }

    @Override
    public byte[] selfTestCmd() {
        return frame(0x09);
    }

    @Override
    public byte[] forwardCmd() {
        return frame(0x0A);
    }

    @Override
    public byte[] fixedPointCmd() {
        return frame(0x0B);
    }

    @Override
    public byte[] clsCmd() {
        return frame(0x0C);
    }

    @Override
    public byte[] getPaperTypeCmd() {
        // Reads the paper type with code 0x13, while setPaperTypeCmd writes it with 0x14 and one
        // byte.
        return frame(0x13);
    }

    @Override
    public byte[] continueFlagCmd() {
        return frame(0x15);
    }

    @Override
    public byte[] snCmd() {
        return frame(0x20);
    }

    @Override
    public byte[] nameCmd() {
        return frame(0x21);
    }

    @Override
    public byte[] wifiMacCmd() {
        return frame(0x22);
    }

    @Override
    public byte[] wifiIpCmd() {
        return frame(0x23);
    }

    @Override
    public byte[] wifiSsidCmd() {
        return frame(0x24);
    }

    @Override
    public byte[] btMacCmd() {
        return frame(0x25);
    }

    @Override
    public byte[] versionCmd() {
        return frame(0x26);
    }

    @Override
    public byte[] btVersionCmd() {
        return frame(0x27);
    }

    @Override
    public byte[] btNameCmd() {
        return frame(0x28);
    }

    @Override
    public byte[] densityCmd() {
        // The read codes for density (0x29), speed (0x2A) and shut time (0x2C) differ from their
        // setter codes 0x10, 0x11 and 0x12.
        return frame(0x29);
    }

    @Override
    public byte[] speedCmd() {
        return frame(0x2A);
    }

    @Override
    public byte[] batteryVolCmd() {
        return frame(0x2B);
    }

    @Override
    public byte[] shutTimeCmd() {
        return frame(0x2C);
    }

    @Override
    public byte[] statusCmd() {
        return frame(0x2D);
    }

    @Override
    public byte[] mileageCmd() {
        return frame(0x2E);
    }

    @Override
    public byte[] paperCmd() {
        return frame(0x2F);
    }

    @Override
    public byte[] lidCmd() {
        return frame(0x30);
    }

    @Override
    public byte[] infoCmd() {
        return frame(0x31);
    }

    @Override
    public byte[] rfidCmd() {
        return frame(0x32);
    }

    @Override
    public byte[] calibrationCmd() {
        return frame(0x33);
    }
}
