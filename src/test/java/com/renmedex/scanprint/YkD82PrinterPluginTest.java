/*
 * Exercises the YkD82Printer channel through MainActivity's engine, against a D82 printer. Each
 * test installs a fresh printer before the activity starts and stops it afterwards. Calls go
 * through DartSide with a 15 s wait, and awaitAnswer repeats a call while the printer's reports
 * are still on their way. The static TcpClient is tested directly.
 */
package com.renmedex.scanprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.printer3.TcpClient;

import com.yk.standin.D82Printer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The YkD82Printer channel's jobs, through MainActivity's engine, against the D82 printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YkD82PrinterPluginTest {
    private static final String CHANNEL = "YkD82Printer";
    /**
     * The connect argument: the name the plug-in keeps and the printer's Bluetooth address.
     */
    private static final Map<String, Object> PRINTER = Map.of("name", "D82", "address", D82Printer.BT_MAC);
    private D82Printer printer;
    private FlutterEngine engine;
    private DartSide dart;

    @Before
    public void start() {
        printer = YkPrinters.install();
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        dart = new DartSide(engine);
    }

    @After
    public void stop() throws Exception {
        // Stops whichever printer the test ended with, including one reinstalled partway through.
        printer.stop();
    }

    private Object call(String method, Object arguments) {
        return dart.call(CHANNEL, method, arguments, 15000);
    }

    /** Calls until the answer is the one expected, as the printer's reports take a moment to arrive. */
    private void awaitAnswer(String method, Object expected) {
        Object answer = null;
        // Each call can itself wait up to 15 s, so the loop can overrun its 5 s; the last answer,
        // possibly NO_REPLY, goes into the failing assert.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (expected.equals(answer = call(method, null))) {
                return;
            }
        }
        assertEquals(expected, answer);
    }

    @Test
    public void connectFindsThePrinterAndKeepsItsNames() {
        assertEquals(true, call("connect", PRINTER));
        assertEquals(true, call("isConnected", null));
        assertEquals("D82", call("bluetoothName", null));
        assertEquals(D82Printer.BT_MAC, call("macAddress", null));
        assertEquals("-", call("batteryLevel", null));
    }

    @Test
    public void connectIsAnsweredOnTheMainThread() {
        BlockingQueue<Boolean> onMainThread = new LinkedBlockingQueue<>();
        // A raw MethodChannel is used instead of DartSide.call, so the reply's thread can be
        // checked inside success.
        new MethodChannel(engine.getDartExecutor().dartSideForTesting(), CHANNEL).invokeMethod("connect", PRINTER,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
        assertEquals(true, DartSide.await(onMainThread, 15000));
    }

    @Test
    public void tcpClientConnectsOnceThePrinterListensAfterAFailedAttempt() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Binding port 0 finds a free port, and closing the socket right away leaves nothing
        // listening on it.
        try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
            port = free.getLocalPort();
        }
        // TcpClient keeps its settings and link in static state, so it starts closed here and is
        // closed again in finally for later tests.
        TcpClient.close();
        TcpClient.setHost(loopback.getHostAddress());
        TcpClient.setPort(port);
        assertFalse(TcpClient.connect());
        try (ServerSocket listening = new ServerSocket(port, 1, loopback)) {
            // With nothing reset, the client connects once a server listens, so the failed attempt
            // leaves nothing behind.
            assertTrue(TcpClient.connect());
        } finally {
            TcpClient.close();
        }
    }

    @Test
    public void connectAnswersFalseWhenNoPrinterAnswersAndALaterConnectSearchesAgain() throws Exception {
        printer.stop();
        assertEquals(false, call("connect", PRINTER));
        printer = YkPrinters.install();
        // A new printer at the same address is found, so the earlier failure isn't remembered.
        assertEquals(true, call("connect", PRINTER));
    }

    @Test
    public void snNumberAndFirmwareVersionComeFromThePrinter() {
        call("connect", PRINTER);
        assertEquals(D82Printer.SN, call("snNumber", null));
        assertEquals(D82Printer.FIRMWARE_VERSION, call("firmwareVersion", null));
    }

    @Test
    public void queryDensityIsDerivedFromThePrinterUntilDartSetsIt() {
        call("connect", PRINTER);
        // Until Dart sets a density, the answer comes from the printer's report, which takes a
        // moment to arrive.
        awaitAnswer("queryDensity", 1);
        assertEquals(true, call("density", Map.of("density", 0)));
        assertEquals(0, call("queryDensity", null));
    }

    @Test
    public void callsForThePrintersReportsAreAnsweredWithoutALink() {
        // With no link the status is an empty string, and after a disconnect the SN and firmware
        // are null.
        assertEquals("", call("printerStatus", null));
        call("connect", PRINTER);
        call("disconnect", null);
        assertNull(call("snNumber", null));
        assertNull(call("firmwareVersion", null));
    }

    @Test
    public void printerStatusFollowsThePrinterWithOverheatingFirst() {
        call("connect", PRINTER);
        // The flags are set one by one and never cleared, so each step expects the newest state to
        // win: paper out over idle, cover open over paper out, overheating over both.
        awaitAnswer("printerStatus", "空闲");
        printer.setPaperOut(true);
        awaitAnswer("printerStatus", "缺纸");
        printer.setCoverOpen(true);
        awaitAnswer("printerStatus", "开盖");
        printer.setOverheating(true);
        awaitAnswer("printerStatus", "过热");
    }

    @Test
    public void printSendsTheImageAndAnswersZeroOnceItIsPrinted() throws Exception {
        call("connect", PRINTER);
        // Waiting for the density report makes the print use density 1, which the expected power
        // depends on.
        awaitAnswer("queryDensity", 1);
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/label.png")) {
            png = in.readAllBytes();
        }
        assertEquals(0, call("print", Map.of("bytes", png)));
        assertEquals(1, printer.printed().size());
        ByteBuffer image = ByteBuffer.wrap(printer.printed().get(0));
        // Power 9 for density 1; 25 mm at 8 dots; the 96 x 48 label's black frame, white inside.
        assertEquals(9, image.get());
        assertEquals(200, image.getShort());
        assertEquals(100, image.getShort());
        byte[] top = new byte[25];
        image.get(top);
        // In the first row, the first, middle and last bytes have all bits set: the frame's top
        // edge.
        assertArrayEquals(new byte[]{-1, -1, -1}, new byte[]{top[0], top[12], top[24]});
        // Row 10, byte 12, lies inside the frame and is clear.
        assertEquals(0, image.get(5 + 25 * 10 + 12));
        // A second job on the same link is answered with 0 too.
        assertEquals(0, call("print", Map.of("bytes", png)));
    }

    @Test
    public void printAnswersMinusOneWhenThePrinterRefusesTheTask() throws Exception {
        call("connect", PRINTER);
        printer.setPaperOut(true);
        // The plug-in must have seen paper out before print is called.
        awaitAnswer("printerStatus", "缺纸");
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/label.png")) {
            png = in.readAllBytes();
        }
        assertEquals(-1, call("print", Map.of("bytes", png)));
        assertTrue(printer.printed().isEmpty());
    }

    @Test
    public void configWifiAnswersWhetherThePrinterJoinedTheNetwork() {
        call("connect", PRINTER);
        assertEquals(false, call("configWifi", Map.of("ssid", D82Printer.WIFI_SSID, "pswd", "wrong")));
        assertEquals(true, call("configWifi", Map.of("ssid", D82Printer.WIFI_SSID, "pswd", D82Printer.WIFI_PASSWORD)));
    }

    @Test
    public void scanCallsAndDisconnectAreAnsweredAndDartGetsDeviceDisconnect() {
        assertNull(dart.call(CHANNEL, "startScan", null, 3000));
        assertNull(dart.call(CHANNEL, "stopScan", null, 3000));
        call("connect", PRINTER);
        assertNull(dart.call(CHANNEL, "disconnect", null, 3000));
        // After disconnect the Java side calls deviceDisconnect on Dart.
        assertEquals("deviceDisconnect", dart.awaitCall(3000).call.method);
    }

    @Test
    public void thePrinterClosingTheLinkEndsItAndDartGetsDeviceDisconnect() throws Exception {
        call("connect", PRINTER);
        // The printer ends the link from its side, and the plug-in still reports deviceDisconnect
        // to Dart.
        printer.dropLink();
        assertEquals("deviceDisconnect", dart.awaitCall(3000).call.method);
    }
}
