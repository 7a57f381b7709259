/*
 * Tests the "BrivoZo" channel end to end against printers installed for ADDRESS. It covers
 * connect, the status, battery, firmware and serial queries, density, printing a PNG label and the
 * printer's failure codes. A BrivoZoPrinter built with a serial, a second number and a battery
 * level serves most tests. installScripted replaces it with a printer that answers "READ_INFO" and
 * "PRINT 1,1\r\n" with fixed text, so chunked status replies and each printMsg code can be driven.
 * The last test checks BitmapEncoder's one-bit packing directly.
 */
package brivozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import brivozo.printer.BrivoZoPrinter;

import com.renmedex.scanprint.DartSide;
import com.renmedex.scanprint.MainActivity;
import com.renmedex.scanprint.SppPrinters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrivoZoTest {
    private static final String ADDRESS = "00:11:22:33:44:06";

    private static DartSide start() {
        return new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine());
    }

    private static Object call(DartSide dart, String method, Object arguments) {
        // Every call waits up to 10 s for its reply.
        return dart.call("BrivoZo", method, arguments, 10000);
    }

    private static void connect(DartSide dart) {
        assertEquals(true, call(dart, "connect", Map.of("name", "BZ", "address", ADDRESS)));
    }

    /** A label image: a black square on white. */
    private static byte[] png() {
        // The label is 100×100 white with a black 50×50 square covering x and y from 25 to 74.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 25; y < 75; y++) {
            for (int x = 25; x < 75; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void connectsReadsStatusPrintsAndDisconnects() {
        BrivoZoPrinter printer = new BrivoZoPrinter("BZ0001", 5, 80);
        SppPrinters.install(ADDRESS, printer::serve);
        DartSide dart = start();
        assertEquals(false, call(dart, "isConnected", null));
        connect(dart);
        assertEquals(true, call(dart, "isConnected", null));
        // The same status text is answered here and after the print.
        assertEquals("空闲", call(dart, "printerStatus", null));
        assertEquals("80", call(dart, "batteryLevel", null));
        assertEquals("1.0.3", call(dart, "firmwareVersion", null));
        assertEquals("BZ0001", call(dart, "snNumber", null));
        assertEquals(ADDRESS, call(dart, "macAddress", null));
        // Density 0 is accepted and read back as 0.
        assertEquals(true, call(dart, "density", Map.of("density", 0)));
        assertEquals(0, call(dart, "queryDensity", null));

        assertEquals(0, call(dart, "print", Map.of("bytes", png())));
        assertEquals("空闲", call(dart, "printerStatus", null));
        // The battery drops by one with each print: 80 before, 79 after.
        assertEquals("79", call(dart, "batteryLevel", null));

        // Disconnect answers null, a success with no value, which differs from NO_REPLY.
        assertEquals(null, call(dart, "disconnect", null));
        assertEquals(false, call(dart, "isConnected", null));
    }

    @Test
    public void aConnectThatFailsIsNotAnsweredAndLeavesTheLinkDown() {
        DartSide dart = start();
        // A refused connect is never answered, so the call comes back as NO_REPLY after 1 s and
        // the link stays down.
        assertSame(DartSide.NO_REPLY, dart.call("BrivoZo", "connect", Map.of("name", "BZ", "address", "00:11:22:33:44:99"), 1000));
        assertEquals(false, call(dart, "isConnected", null));
    }

    @Test
    public void aMethodItDoesNotKnowLeavesNoResultToAnswerAgain() throws InterruptedException {
        // The latch opens when the printer side first gets the link.
        CountDownLatch linked = new CountDownLatch(1);
        BrivoZoPrinter printer = new BrivoZoPrinter("BZ0003", 3, 80);
        SppPrinters.install(ADDRESS, (fromApp, toApp) -> {
            linked.countDown();
            printer.serve(fromApp, toApp);
        });
        DartSide dart = start();
        // connect is answered once the link is up; an unknown method is called before that.
        dart.send("BrivoZo", "connect", Map.of("name", "BZ", "address", ADDRESS));
        // The unknown method answers NOT_IMPLEMENTED without using up the pending connect result.
        assertSame(DartSide.NOT_IMPLEMENTED, call(dart, "configWifi", Map.of("ssid", "LabelRoom")));
        assertTrue(linked.await(10, TimeUnit.SECONDS));
        // The link's state reaches the plug-in while the main looper runs.
        dart.awaitCall(1000);
        assertEquals(true, call(dart, "isConnected", null));
    }

    @Test
    public void aFailedPrintAnswersThePrintersCode() {
        SppPrinters.install(ADDRESS, new BrivoZoPrinter("BZ0002", 0, 80)::serve);
        DartSide dart = start();
        connect(dart);
        assertEquals("缺纸", call(dart, "printerStatus", null));
        assertEquals(1, call(dart, "print", Map.of("bytes", png())));
    }

    /** A printer that answers READ_INFO with the given chunks and each PRINT with the next result given. */
    private static void installScripted(String[] statusChunks, String... printResults) {
        SppPrinters.install(ADDRESS, (fromApp, toApp) -> {
            StringBuilder got = new StringBuilder();
            byte[] buffer = new byte[4096];
            int prints = 0;
            // The loop ends when read returns 0 or -1, that is, when the link closes.
            for (int n; (n = fromApp.read(buffer)) > 0; ) {
                got.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                if (got.indexOf("READ_INFO") >= 0) {
                    for (String chunk : statusChunks) {
                        toApp.write(chunk.getBytes(StandardCharsets.UTF_8));
                        toApp.flush();
                        // The 30 ms gap between chunks makes the app receive them as separate
                        // reads.
                        sleep();
                    }
                    // Clearing the buffer lets a later request be matched on its own.
                    got.setLength(0);
                } else if (got.indexOf("PRINT 1,1\r\n") >= 0) {
                    toApp.write(printResults[prints++].getBytes(StandardCharsets.UTF_8));
                    got.setLength(0);
                }
            }
        });
    }

    private static void sleep() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void aStatusReplyIsWholeOverAnyNumberOfChunks() {
        // One status reply is split over five chunks and ends with "\r\nOK\r\n".
        installScripted(new String[] {"{\"brand\":\"X\",", "\"printerStatus\":9,", "\"battery\":55,", "\"softVer\":\"2.1\",",
                "\"serial\":\"S9\",\"overheatingNum\":1}\r\nOK\r\n"});
        DartSide dart = start();
        connect(dart);
        // An unknown status code is answered with an empty string.
        assertEquals("", call(dart, "printerStatus", null));
        assertEquals("55", call(dart, "batteryLevel", null));
        assertEquals("2.1", call(dart, "firmwareVersion", null));
        assertEquals("S9", call(dart, "snNumber", null));
    }

    @Test
    public void printResultCodesFollowTheFirstDigitOfPrintMsg() {
        // Each printMsg is paired with its expected code: "10" gives 1, "6" gives 2, "3" gives 3,
        // "9" gives 4, and "7" gives -1.
        String[] printMsgs = {"10", "6", "3", "9", "7"};
        int[] codes = {1, 2, 3, 4, -1};
        String[] results = new String[printMsgs.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = "{\"printResult\":\"fail\",\"printMsg\":\"" + printMsgs[i] + "\"}\r\n";
        }
        installScripted(new String[0], results);
        DartSide dart = start();
        connect(dart);
        for (int i = 0; i < codes.length; i++) {
            // The printMsg is used as the assertion message, so a failure names the case.
            assertEquals(printMsgs[i], codes[i], call(dart, "print", Map.of("bytes", png())));
        }
    }

    @Test
    public void packsOneBitAPixelDarkAsZeroHighBitFirst() {
        // Worked through the packing: row 0 has black at x=0 and gray 120 at x=9 as dark '0',
        // while gray 140 at x=10 is light. That gives 0111 1111 = 0x7F and 1011 1111 = 0xBF. In
        // row 1, transparent x=7 counts as light and gives 0xFF. Blue x=15 counts as dark and
        // gives 1111 1110 = 0xFE.
        Bitmap strip = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        strip.eraseColor(Color.WHITE);
        strip.setPixel(0, 0, Color.BLACK);
        strip.setPixel(9, 0, Color.rgb(120, 120, 120));
        strip.setPixel(10, 0, Color.rgb(140, 140, 140));
        strip.setPixel(7, 1, Color.TRANSPARENT);
        strip.setPixel(15, 1, Color.argb(255, 0, 0, 255));
        byte[] digits = BitmapEncoder.encode(strip, "0");
        assertEquals('0', digits[0]);
        assertEquals('1', digits[1]);
        assertArrayEquals(new byte[] {0x7F, (byte) 0xBF, (byte) 0xFF, (byte) 0xFE}, BitmapEncoder.pack(digits));
        // A single '1' fills the top bit and the rest of the byte is padded with zero bits, giving
        // 0x80.
        assertTrue(BitmapEncoder.pack(new byte[] {'1'})[0] == (byte) 0x80);
    }
}
