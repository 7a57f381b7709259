/*
 * Builds the printer's command frames and sends them through PrinterSdk. Small commands turn their
 * int arguments into bytes in command(), and send() adds the framing and the CRC. sendRows
 * rasterizes pictures one dot row at a time, and textPicture first draws text into a picture.
 * printJob runs a whole job between flag changes on BluetoothPrinterManager.connectThread, then
 * blocks on PrinterManager for the outcome. Every write's CommandSet goes through failed(), and
 * the first failed write or abort stops what follows.
 */
package command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import app.printer4.BluetoothPrinterManager;
import app.printer4.WorkThread;
import manager.PrinterManager;
import model.CommandSet;
import model.PaperSize;
import model.PrintMode;
import model.PrintState;

/**
 * The printer's commands. Each goes as one frame: 51 78, the command, 00 (to the printer), the
 * data's length (low byte first), the data, the data's CRC-8 (polynomial 07) and FF. The printer
 * answers in the same layout with 01 in place of 00, or with the replies that PrinterFrameParser
 * reads. A picture goes one row of dots at a time.
 */
public class PrintCommands {
    private static final int FEED = 0xA1;
    private static final int ROW = 0xA2;
    private static final int STATUS = 0xA3;
    private static final int DENSITY = 0xA4;
    private static final int CUT = 0xA5;
    private static final int FEED_CONTROL = 0xA6;
    private static final int FEED_DELAY = 0xA7;
    private static final int INFO = 0xA8;
    private static final int BATTERY = 0xAB;
    private static final long RESULT_TIMEOUT = 30000;

    public interface ResultListener {
        void onStateChanged(PrintState state);
    }

    /** A print job's callback: its states arrive on the main thread. */
    public interface PrintCallback extends ResultListener {
        void onProgress(int first, int second, int third, int fourth, int fifth);

        void onPrintingState(PrintState printState);

        void onPreview(Bitmap bitmap, int value);

        void onCompleted();

        @Override
        default void onStateChanged(PrintState state) {
            // Each call makes a new Handler on the main looper; posts run in the order they were
            // made, so states keep their order.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (state == PrintState.State_Completed) {
                    onCompleted();
                } else {
                    onPrintingState(state);
                }
            });
        }
    }

    /** Asks for the printer's status; the reply goes to the status listener. */
    public static CommandSet queryPrinterStatus() {
        // The data is one zero byte, so the frame is 51 78 A3 00 01 00 00 00 FF: length 1, and the
        // CRC-8 of 00 is 00.
        return command(STATUS, 0);
    }

    /** Asks for the battery level; the reply goes to the data listener. */
    public static CommandSet queryBatteryLevel() {
        return command(BATTERY, 0);
    }

    /** Asks for the printer's information; its firmware version goes to the error listener. */
    public static CommandSet queryPrinterInfo() {
        return command(INFO, 0);
    }

    public static void sendBytes(byte[] data) {
        PrinterSdk.write(data, 0, data.length);
    }

    /**
     * Prints count pages from start at the density given, feeds the gap distance, and reports the
     * printer's answer to the listener, if there is one: State_Completed, the state that stopped the
     * job, or State_Error when no answer comes.
     */
    public static void printJob(List<Bitmap> pages, int labelWidth, int labelHeight, int density, int mode, int start,
                                int count, PrintMode printMode, PaperSize paperSize, int gapMode, int gapDistance,
                                int gapLength, ResultListener listener) {
        // connectThread must already be set; a null one throws here before anything is sent.
        WorkThread connectThread = BluetoothPrinterManager.connectThread;
        connectThread.setDataReady(true);
        try {
            // Density goes as one byte, so values above 255 wrap: 256 is sent as 0.
            boolean sent = !failed(command(DENSITY, density));
            // start and start + count must lie within pages, or subList throws before any page is
            // sent.
            for (Bitmap page : pages.subList(start, start + count)) {
                // A null page is skipped but counts as sent; once one page fails, the && stops
                // sendRows for the rest.
                sent = sent && (page == null || sendRows(page));
            }
            // The gap distance goes low byte first, so 300 is sent as 2C 01.
            if (!sent || failed(command(FEED, gapDistance & 0xFF, gapDistance >> 8 & 0xFF))) {
                // Any failed write or abort reports the disconnected state at once, without
                // waiting for an answer.
                if (listener != null) listener.onStateChanged(PrintState.State_Printing_Process_BT_Disconnected);
                return;
            }
            PrintState result = PrinterManager.awaitResult(RESULT_TIMEOUT);
            if (listener != null) listener.onStateChanged(result == null ? PrintState.State_Error : result);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the listener is not told in this case.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit, including early returns and interruption, so the connect
            // thread's flags are always reset after a job.
            connectThread.setDataReady(false);
            connectThread.setBusy(false, false);
        }
    }

    /** Prints the picture in the file as one page. */
    public static void printFile(List<Boolean> flags, String path, int labelWidth, int labelHeight, int density,
                                 int mode, int start, int count, PrintMode printMode, PaperSize paperSize, int gapMode,
                                 int gapDistance, int gapLength, ResultListener listener) {
        // decodeFile returns null for an unreadable file, and printJob skips that as an empty
        // page; start and count are fixed at 0 and 1 for the single page.
        printJob(Collections.singletonList(BitmapFactory.decodeFile(path)), labelWidth, labelHeight, density, mode, 0, 1,
                printMode, paperSize, gapMode, gapDistance, gapLength, listener);
    }

    public static boolean selfTest(byte[] first, byte[] second) {
        // Sends second only if first did not fail, and returns true only when both writes succeed.
        return !failed(PrinterSdk.write(first, 0, first.length)) && !failed(PrinterSdk.write(second, 0, second.length));
    }

    public static void printBitmap(Bitmap bitmap, int feedLine) {
        // Feeds only after every row has gone out; an abort or a failed row skips the feed.
        if (sendRows(bitmap)) feedPaperByDistance(feedLine);
    }

    // Text goes as a picture, since the printer prints rows of dots; the layout values are not used.
    public static void printText(String text, String suffix, int first, int second, int third, int fourth, int fifth) {
        printBitmap(textPicture(text + (suffix == null ? "" : suffix)), 0);
    }

    public static void printFormattedText(String text, int first, int second, int third, int fourth, int fifth,
                                          int sixth) {
        printBitmap(textPicture(text), 0);
    }

    public static void printLine(String text, int first, int second) {
        printBitmap(textPicture(text), 0);
    }

    public static void printCode(String code, int first, int second) {
        printBitmap(textPicture(code), 0);
    }

    /** Sends the command text as it is, in the charset named (the default one for null). */
    public static void printString(String command, String charsetName, boolean feedPaper) {
        // No framing or CRC: the bytes go out raw, and an unknown charset name makes
        // Charset.forName throw.
        sendBytes(command.getBytes(charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName)));
        if (feedPaper) feedPaperByDistance(0);
    }

    public static void feedPaperByDistance(int lines) {
        // Two bytes, low byte first, so values past 65535 lose their high bits.
        command(FEED, lines & 0xFF, lines >> 8 & 0xFF);
    }

    public static void feedPaperByPoint(int points) {
        feedPaperByDistance(points);
    }

    public static void cutPaper(int mode) {
        command(CUT, mode);
    }

    public static void openFeedPaper(int value) {
        command(FEED_CONTROL, 1, value);
    }

    public static void closeFeedPaper(int value) {
        command(FEED_CONTROL, 0, value);
    }

    public static void feedPaperDelayOpen(int option, int delay) {
        // Three bytes: option, then the delay's low and high byte, so delay 258 is sent as 02 01.
        command(FEED_DELAY, option, delay & 0xFF, delay >> 8 & 0xFF);
    }

    /** Sends the picture row by row: a dot is printed where a pixel is opaque and dark. */
    private static boolean sendRows(Bitmap page) {
        int width = page.getWidth();
        int[] pixels = new int[width];
        for (int y = 0; y < page.getHeight(); y++) {
            // Checked before each row, so an abort stops the picture at a row boundary and reports
            // failure.
            if (BluetoothPrinterManager.connectThread.isAbortRequested()) return false;
            page.getPixels(pixels, 0, width, 0, y, width, 1);
            // Bit 0 of each byte is the leftmost of its eight dots.
            byte[] row = new byte[(width + 7) / 8];
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                // Opaque and darker than luminance 128: grey 127,127,127 sums to 127000 and
                // prints, while 128 sums to 128000 and does not. Pixel x = 9 sets bit 1 of row[1],
                // and a 384-pixel row takes 48 bytes.
                if (Color.alpha(p) > 127 && Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000) {
                    row[x / 8] |= 1 << (x % 8);
                }
            }
            if (failed(send(ROW, row))) return false;
        }
        return true;
    }

    private static Bitmap textPicture(String text) {
        Paint paint = new Paint();
        // With text size 24, each line gets a 30-pixel band, and its baseline sits 24 pixels below
        // the band's top.
        paint.setTextSize(24);
        paint.setColor(Color.BLACK);
        String[] lines = text.split("\n");
        // Starts at 1 so that even empty text yields a bitmap at least one pixel wide, since
        // createBitmap rejects a zero width.
        int width = 1;
        for (String line : lines) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        }
        // Height is 30 per line, so two lines give 60; split drops trailing empty strings, so a
        // final newline adds no height.
        Bitmap picture = Bitmap.createBitmap(width, lines.length * 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 0, i * 30 + 24, paint);
        }
        return picture;
    }

    private static boolean failed(CommandSet written) {
        // A result string of "-1" from PrinterSdk.write marks a failed write; any other value
        // counts as success.
        return written.getResult().equals("-1");
    }

    private static CommandSet command(int command, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return send(command, data);
    }

    private static CommandSet send(int command, byte[] data) {
        // Eight bytes of overhead: two header bytes, the command, the direction byte, two length
        // bytes, the CRC and the end byte. The direction byte at index 3 stays 00 because new
        // arrays are zero-filled.
        byte[] frame = new byte[data.length + 8];
        frame[0] = 0x51;
        frame[1] = 0x78;
        frame[2] = (byte) command;
        frame[4] = (byte) data.length;
        frame[5] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 6, data.length);
        // CRC-8 with polynomial 07 over the data only, header excluded: data 01 gives 07.
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
            }
        }
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) 0xFF;
        return PrinterSdk.write(frame, 0, frame.length);
    }
}
