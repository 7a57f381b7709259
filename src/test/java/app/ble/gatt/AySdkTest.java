package app.ble.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;

import com.renmedex.scanprint.DartSide;
import com.renmedex.scanprint.SppPrinters;
import com.renmedex.scanprint.YkPrinters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.ble.link.Command;
import app.callback.ResultCallback;
import app.command.CommandRequest;
import app.context.AppContextHolder;
import app.model.PrintImage;
import app.model.Result;
import app.printer.callback.ConnectListener;
import app.printer.model.DeviceInfo;
import app.printer.portable.A80Commands;
import ayprinter.AyPrinterStandIn;

/** The SDK behind its model licence: links, queue and print path driven directly. */
@RunWith(RobolectricTestRunner.class)
public class AySdkTest {
    private static final String ADDRESS = "00:11:22:33:44:A8";
    private final AyPrinterStandIn printer = new AyPrinterStandIn("A80_TEST", "V2.0.1", "A80SN0001");
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Result> replies = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication(), null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    private <T extends PrinterBase> T open(T link, String address) {
        return open(link, address, "A80");
    }

    private <T extends PrinterBase> T open(T link, String address, String model) {
        DeviceInfo info = DeviceInfo.fromAddress(ADDRESS);
        info.address = address;
        info.model = model;
        link.connectInfo = info;
        link.protocol = new A80Commands();
        listen(link);
        link.start();
        return link;
    }

    private void listen(PrinterBase link) {
        link.connectListener = new ConnectListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectFailed(String message) {
                events.add("failed " + message);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        };
        link.setListener(new ResultCallback() {
            @Override
            public void onSuccess(Result result) {
                replies.add(result);
            }
        });
    }

    private BluetoothConnection openBluetooth() {
        SppPrinters.install(ADDRESS, "A80_TEST", printer::serve);
        BluetoothConnection link = new BluetoothConnection();
        link.serviceUuid = "00001101-0000-1000-8000-00805F9B34FB"; // the SDK's own service UUID is hidden
        open(link, ADDRESS);
        assertEquals("connected", DartSide.await(events, 5000));
        return link;
    }

    private byte[] query(PrinterBase link, Command command) {
        link.send(command, false);
        Result reply = DartSide.await(replies, 5000);
        assertEquals("SYSTEM", reply.command);
        return reply.data;
    }

    @Test
    public void modelLicenceRefusesTheConnect() {
        SppPrinters.install(ADDRESS, "A80_TEST", printer::serve);
        BluetoothConnection link = new BluetoothConnection();
        listen(link);
        link.connect(DeviceInfo.fromAddress(ADDRESS));
        assertEquals("failed checkBTName failed! The SDK does not support this device!", DartSide.await(events, 5000));
    }

    @Test
    public void socketLinkAnswersQueriesAsParseResponseReadsThem() {
        BluetoothConnection link = openBluetooth();
        assertEquals("0", link.parseResponse("STATUS", query(link, Command.printerStatus())));
        assertEquals("76%", link.parseResponse("BATTERVOL", query(link, Command.batteryLevel())));
        assertEquals("V2.0.1", link.parseResponse("SYSTEM", query(link, Command.firmwareVersion())));
        assertEquals("A80SN0001", link.parseResponse("SYSTEM", query(link, Command.serialNumber())));
        printer.coverOpen = true;
        assertEquals("-2", link.parseResponse("STATUS", query(link, Command.printerStatus())));
        link.disconnect();
        assertEquals("disconnected", DartSide.await(events, 5000));
    }

    @Test
    public void printJobGoesOutAsOneWriteAndItsResultComesBack() {
        BluetoothConnection link = openBluetooth();
        Bitmap label = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.BLACK);
        link.getConnection().enqueueBitmaps(128, Collections.singletonList(new PrintImage("name", label)));
        PrintJob job = link.getConnection().newJob();
        job.enable().setDensity(1).setPaperType(0).setPaperSize(216, 0).addImage("name", 1);
        job.fixedPoint().disable();
        link.getConnection().addJob(job);
        assertArrayEquals(new byte[] {0x00}, DartSide.await(replies, 8000).data);
        assertArrayEquals(new byte[] {(byte) 0xAA}, DartSide.await(replies, 5000).data);
        assertEquals(Collections.singletonList(100), printer.printedRows);
        // ENABLE, density, paper type, paper size, two image chunks, page number, fixed point, DISENABLE
        assertEquals(java.util.Arrays.asList(0x03, 0x10, 0x14, 0x18, 0x40, 0x40, 0x16, 0x0B, 0x04), printer.received);

        printer.labels = 0;
        link.getConnection().addJob(job);
        DartSide.await(replies, 8000);
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x04}, DartSide.await(replies, 5000).data);
    }

    @Test
    public void aJobThatCannotBeBuiltLeavesTheQueueTakingTheNextJobs() {
        BluetoothConnection link = openBluetooth();
        link.connectInfo.model = null; // each job reads it as it is built
        PrintJob job = link.getConnection().newJob().enable().disable();
        link.getConnection().addJob(job);
        link.getConnection().addJob(job);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !link.connection.pendingJobs.isEmpty(); ) {
            DartSide.await(events, 50);
        }
        assertTrue(link.connection.pendingJobs.isEmpty());
    }

    @Test
    public void colourRasterKeepsTheLastPixelsOfRowsNotAMultipleOfFour() {
        BluetoothConnection link = new BluetoothConnection();
        link.protocol = new A80Commands();
        Bitmap label = Bitmap.createBitmap(30, 2, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        label.setPixel(28, 0, Color.BLACK);
        label.setPixel(29, 0, Color.rgb(200, 200, 200));
        // 30 pixels pad to 32, four to a byte: the last byte of a row holds pixels 28 (3) and 29 (1)
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) 0xD0, 0, 0, 0, 0, 0, 0, 0, 0}, link.rasterize(label, 2, 0));
    }

    @Test
    public void otaCommandGoesOutUnchangedAndWithoutALinkReachesItsCallbackAsAFailure() {
        BluetoothConnection link = openBluetooth();
        byte[] firmware = {0x5A, 0x01, 0x7F, (byte) 0x80, (byte) 0xA5};
        link.send(new Command("UPDATE_OTA_YXWL_2", firmware), false);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !endsWith(printer.bytes.toByteArray(), firmware); ) {
            DartSide.await(events, 50);
        }
        assertTrue(endsWith(printer.bytes.toByteArray(), firmware));
        assertTrue(link.isConnected());

        link.disconnect();
        BlockingQueue<Result> failures = new LinkedBlockingQueue<>();
        assertFalse(link.writeTask(new CommandRequest("UPDATE_OTA_YXWL_2", null, false, firmware, new ResultCallback() {
            @Override
            public void onFailure(Result result) {
                failures.add(result);
            }
        })));
        Result failure = DartSide.await(failures, 5000);
        assertEquals(-1, failure.status);
        assertEquals("UPDATE_OTA_YXWL_2", failure.command);
    }

    private static boolean endsWith(byte[] bytes, byte[] end) {
        return bytes.length >= end.length
                && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - end.length, bytes.length), end);
    }

    @Test
    public void bleLinkComesUpButCannotBindTheHiddenServicesAndClosesIt() {
        YkPrinters.installGatt(ADDRESS, UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), written -> Collections.emptyList());
        BleGattDevice link = open(new BleGattDevice(), ADDRESS);
        List<BluetoothGatt> gatts = shadowOf(link.connectInfo.device).getBluetoothGatts();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (gatts.isEmpty() || !shadowOf(gatts.get(0)).isClosed()); ) {
            DartSide.await(events, 50);
            gatts = shadowOf(link.connectInfo.device).getBluetoothGatts();
        }
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertFalse(link.isConnected());
    }

    @Test
    public void bleLinkThatBindsItsServiceIsUpForTheModelsWithoutANameCheck() {
        YkPrinters.installGatt(ADDRESS, UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), written -> Collections.emptyList());
        shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // Without a model the link takes the name check, but never counts as connected, so it closes.
        BleGattDevice link = open(new VisibleServiceLink(), ADDRESS, null);
        List<BluetoothGatt> gatts = shadowOf(link.connectInfo.device).getBluetoothGatts();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (gatts.isEmpty() || !shadowOf(gatts.get(gatts.size() - 1)).isClosed()); ) {
            DartSide.await(events, 50);
            gatts = shadowOf(link.connectInfo.device).getBluetoothGatts();
        }
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());

        link = open(new VisibleServiceLink(), ADDRESS, "RW401");
        assertEquals("connected", DartSide.await(events, 5000));
        assertTrue(link.isConnected());
        link.disconnect();
    }

    /** Binds the class's own fff0 service in place of the hidden UUID sets, which decrypt to "" here. */
    private static final class VisibleServiceLink extends BleGattDevice {
        @Override
        public void onGattConnected(BluetoothGatt gatt) {
            tryBindService(gatt, serviceUuid, notifyCharUuid, notifyCharUuid, writeCharUuid);
        }
    }

    @Test
    public void wifiLinkConnectsToTheLoopbackPrinterAndSendsItsInit() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        try (ServerSocket server = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            Thread accept = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    printer.serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException ignored) {
                    // The link ends.
                }
            });
            accept.start();
            WifiConnection link = open(new WifiConnection(), "127.0.0.1");
            assertEquals("connected", DartSide.await(events, 5000));
            assertEquals("V2.0.1", link.parseResponse("SYSTEM", query(link, Command.firmwareVersion())));
            assertEquals(0x41, (int) printer.received.get(0));
            link.disconnect();
        }
    }
}
