/*
 * Checks, under Robolectric, how the app's "AyPrinter" channel answers calls sent through
 * MainActivity's Flutter engine while the printer below serves the link at ADDRESS. The connect is
 * refused. Each test checks the answers by method name, and through the printer's received list of
 * command codes it checks that no frame reached the device.
 */
package app.printer.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renmedex.scanprint.DartSide;
import com.renmedex.scanprint.MainActivity;
import com.renmedex.scanprint.SppPrinters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import ayprinter.AyPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class AyPrinterPluginTest {
    private static final String ADDRESS = "00:11:22:33:44:A8";
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a new
     * printer whose received list is empty.
     */
    private final AyPrinterStandIn printer = new AyPrinterStandIn("A80_TEST", "V2.0.1", "A80SN0001");
    private DartSide dart;

    @Before
    public void start() {
        // Ties ADDRESS and this name to the printer's serve loop before the activity and its
        // engine are built.
        SppPrinters.install(ADDRESS, "A80_TEST", printer::serve);
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine());
    }

    @Test
    public void connectIsRefusedByTheModelLicence() {
        assertEquals(false, dart.call("AyPrinter", "connect", Map.of("address", ADDRESS), 5000));
        assertEquals(false, dart.call("AyPrinter", "isConnected", null, 2000));
        assertTrue(printer.received.isEmpty());
    }

    @Test
    public void localCallsAnswerAndPrinterCallsSendNothingWhileRefused() {
        // This call gets NO_REPLY, yet the next line reads back 3, so the density is kept in the
        // app without any frame going to the printer.
        assertSame(DartSide.NO_REPLY, dart.call("AyPrinter", "density", Map.of("density", 3), 300));
        assertEquals(3, dart.call("AyPrinter", "queryDensity", null, 2000));
        assertEquals("-", dart.call("AyPrinter", "macAddress", null, 2000));
        assertEquals("-", dart.call("AyPrinter", "bluetoothName", null, 2000));
        assertSame(DartSide.NO_REPLY, dart.call("AyPrinter", "printerStatus", null, 500));
        assertSame(DartSide.NOT_IMPLEMENTED, dart.call("AyPrinter", "calibrate", null, 2000));
        assertTrue(printer.received.isEmpty());
    }

    @Test
    public void aCallStillWaitingIsAnsweredWhenTheNextOneComes() {
        BlockingQueue<Object> status = dart.send("AyPrinter", "printerStatus", null);
        // No density is set in this test and the answer is 1. This call's arrival is what answers
        // the printerStatus call sent above.
        assertEquals(1, dart.call("AyPrinter", "queryDensity", null, 2000));
        // This check must come after the call above, because the waiting printerStatus gets its
        // null answer only once another call has come.
        assertNull(DartSide.answer(status, 2000));
    }

    @Test
    public void callsAfterOneAnsweredNotImplementedOrWithAnErrorStillAnswer() {
        assertSame(DartSide.NOT_IMPLEMENTED, dart.call("AyPrinter", "calibrate", null, 2000));
        assertEquals(1, dart.call("AyPrinter", "queryDensity", null, 2000));
        // The empty map leaves out the density argument, which gives a DartSide.Error. The
        // macAddress call after it shows that the channel still answers.
        assertTrue(dart.call("AyPrinter", "density", Map.of(), 2000) instanceof DartSide.Error);
        assertEquals("-", dart.call("AyPrinter", "macAddress", null, 2000));
    }
}
