/*
 * Tests the JxPrinter method channel end to end. Each test sends calls through DartSide to a
 * MainActivity's Flutter engine, and the printer installed for ADDRESS answers the link and
 * records what it printed: rows, dots and density. Setup installs that printer, builds the
 * activity, waits for WorkThread's handler and sends a disconnect, so every test starts with no
 * link on the shared BluetoothPrinterManager singleton. The Dart side gets true or false for
 * connect, text for status queries, and an integer code for print: 1 when done, 2 or 3 for printer
 * errors, -1 with no link.
 */
package app.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.renmedex.scanprint.DartSide;
import com.renmedex.scanprint.MainActivity;
import com.renmedex.scanprint.SppPrinters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import app.printer4.BluetoothPrinterManager;
import app.printer4.WorkThread;
import job.PrintJob;
import jxprinter.JxPrinterStandIn;
import manager.PrinterManager;

@RunWith(RobolectricTestRunner.class)
public class JxPrinterPluginTest {
    private static final String ADDRESS = "00:11:22:33:44:01";
    /**
     * JUnit makes a new test instance for each test, so flags such as coverOpen or battery set in
     * one test never reach another.
     */
    private final JxPrinterStandIn printer = new JxPrinterStandIn();
    private DartSide dart;

    @Before
    public void start() throws InterruptedException {
        SppPrinters.install(ADDRESS, printer::serve);
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine());
        // The work thread drops requests until its looper runs.
        while (WorkThread.workHandler == null) {
            Thread.sleep(5);
        }
        // Disconnect never answers, so this call only waits out its 100 ms. It drops any link a
        // previous test left on the singleton manager.
        call("disconnect", null, 100);
    }

    /**
     * Every call goes to the "JxPrinter" channel. A call with no answer within timeoutMillis comes
     * back as DartSide.NO_REPLY, which disconnectLeavesItDisconnected relies on.
     */
    private Object call(String method, Object arguments, long timeoutMillis) {
        return dart.call("JxPrinter", method, arguments, timeoutMillis);
    }

    private Object connect(String address) {
        return call("connect", Map.of("name", "JX-01", "address", address), 5000);
    }

    /**
     * The picture is 40×20 and white, with columns 0 to 9 black in every row. That gives 10 dots ×
     * 20 rows = 200 printedDots over 20 printedRows, as
     * printAnswersTheCompletionCodeOnceEveryRowIsPrinted expects.
     */
    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        return picture;
    }

    private Object print() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the black columns reach the plug-in pixel for pixel.
        picture().compress(Bitmap.CompressFormat.PNG, 100, png);
        return call("print", Map.of("bytes", png.toByteArray()), 5000);
    }

    @Test
    public void connectAnswersTrueAndTheLinkIsReported() {
        assertEquals(true, connect(ADDRESS));
        assertEquals(true, call("isConnected", null, 1000));
        // The name and address passed to connect are what bluetoothName and macAddress report
        // back.
        assertEquals("JX-01", call("bluetoothName", null, 1000));
        assertEquals(ADDRESS, call("macAddress", null, 1000));
    }

    @Test
    public void connectAnswersFalseWhenTheSocketIsRefused() {
        // No printer is installed at this address, so the socket is refused and connect answers
        // false rather than timing out.
        assertEquals(false, connect("00:11:22:33:44:99"));
        assertEquals(false, call("isConnected", null, 1000));
    }

    @Test
    public void connectThatHangsAnswersFalseAtTheTimeout() {
        // The 300 ms connect timeout makes the hanging connect fail quickly. The finally block
        // puts back 5000 because the manager is a singleton shared by later tests.
        BluetoothPrinterManager.getInstance().setConnectTimeout(300);
        try {
            // Holding the link's lock keeps the connect from completing, as a printer that never
            // answers would.
            synchronized (PrinterManager.class) {
                // The call waits up to 5000 ms, well past the 300 ms connect timeout, so the false
                // reply comes from the manager's timeout and not from the call giving up.
                assertEquals(false, connect(ADDRESS));
            }
            assertEquals(false, call("isConnected", null, 1000));
        } finally {
            BluetoothPrinterManager.getInstance().setConnectTimeout(5000);
        }
    }

    @Test
    public void aLinkThePrinterDropsIsDownEvenWithNoConnectionListener() throws InterruptedException {
        SppPrinters.install(ADDRESS, "JX-01", printer::serve);
        assertEquals(true, connect(ADDRESS));
        // With the listener cleared, only the manager's own handling can record the dropped link.
        BluetoothPrinterManager.getInstance().setListener(null);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The manager registers its receiver once, with the first test's application: the event goes to it directly.
        BroadcastReceiver receiver = ReflectionHelpers.getField(BluetoothPrinterManager.getInstance(), "receiver");
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The receiver handles the event on a background task.
        for (int i = 0; i < 100 && BluetoothPrinterManager.getInstance().isConnected(); i++) {
            Thread.sleep(50);
        }
        assertEquals(false, call("isConnected", null, 1000));
    }

    @Test
    public void disconnectLeavesItDisconnected() {
        assertEquals(true, connect(ADDRESS));
        // The disconnect call is never answered, so NO_REPLY comes back after 300 ms. The link is
        // still down afterwards.
        assertSame(DartSide.NO_REPLY, call("disconnect", null, 300));
        assertEquals(false, call("isConnected", null, 1000));
    }

    @Test
    public void printerStatusAnswersThePrinterStateInWords() {
        printer.coverOpen = true;
        connect(ADDRESS);
        // With the cover open, printerStatus answers that state as text rather than as a code.
        assertEquals("开盖", call("printerStatus", null, 2000));
    }

    @Test
    public void batteryLevelAnswersThePrinterValue() {
        printer.battery = 42;
        connect(ADDRESS);
        // The battery level comes back as the string "42", not as an integer.
        assertEquals("42", call("batteryLevel", null, 2000));
    }

    @Test
    public void firmwareVersionAnswersThePrinterVersion() {
        printer.firmware = "V2.0.1";
        connect(ADDRESS);
        assertEquals("V2.0.1", call("firmwareVersion", null, 2000));
    }

    @Test
    public void aLaterVersionReplyAnswersNoOtherCall() {
        connect(ADDRESS);
        // With firmware left unset, the printer reports V1.0.2.
        assertEquals("V1.0.2", call("firmwareVersion", null, 2000));
        // The printer's information is asked for once more; its reply comes while the print waits.
        BluetoothPrinterManager.getInstance().queryPrinterInfo();
        // The print must still answer 1. This shows the late version reply is not taken as the
        // answer to the print.
        assertEquals(1, print());
    }

    @Test
    public void snNumberAnswersADash() {
        // No connect is made, and snNumber still answers "-".
        assertEquals("-", call("snNumber", null, 1000));
    }

    @Test
    public void densityIsKeptAndPrintsAtItsLevel() {
        // The level is kept by the plug-in before any link exists and read back as 2. After a
        // print, the printer records density 5 for level 2.
        assertEquals(true, call("density", Map.of("density", 2), 1000));
        assertEquals(2, call("queryDensity", null, 1000));
        connect(ADDRESS);
        print();
        assertEquals(5, printer.density);
    }

    @Test
    public void printAnswersTheCompletionCodeOnceEveryRowIsPrinted() {
        connect(ADDRESS);
        assertEquals(1, print());
        assertEquals(20, printer.printedRows);
        assertEquals(200, printer.printedDots);
    }

    @Test
    public void aJobPostedWithoutAResultListenerIsPrintedAndLaterJobsToo() {
        connect(ADDRESS);
        PrintJob job = new PrintJob();
        job.getBitmaps().add(picture());
        Bundle bundle = new Bundle();
        bundle.putParcelable("object1", job);
        // The job is posted straight to connectThread with command 100125 and a null result
        // listener.
        BluetoothPrinterManager.connectThread.sendCommandAndReset(100125, bundle, null);
        assertEquals(1, print());
        // 40 rows means 20 from the posted job plus 20 from print(). The job without a listener
        // was printed and did not block the later one.
        assertEquals(40, printer.printedRows);
    }

    @Test
    public void printAnswersTheCodeOfThePrinterError() {
        connect(ADDRESS);
        printer.coverOpen = true;
        // An open cover answers 2. Clearing it and setting overheated answers 3.
        assertEquals(2, print());
        printer.coverOpen = false;
        printer.overheated = true;
        assertEquals(3, print());
        // Neither failed print sent a row to the printer.
        assertEquals(0, printer.printedRows);
    }

    @Test
    public void printWhenNotConnectedAnswersMinusOne() {
        // Setup's disconnect leaves no link, so print answers -1.
        assertEquals(-1, print());
    }
}
