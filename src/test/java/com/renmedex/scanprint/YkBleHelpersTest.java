/*
 * Drives the YK SDK's BLE helpers against the printers' BLE sides installed on the shadow GATT,
 * and the D82's UDP match against a D82 running on the loopback. Every listener feeds one shared
 * queue, and each test reads it with DartSide.await, so the assertions check both which events
 * arrive and their order; await also idles the main looper so that callbacks posted there run.
 * @After stops the D81 and any D82 a test kept in the field.
 */
package com.renmedex.scanprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;

import com.yk.YkTcpPrinterInfo;
import com.yk.YkWifiInfo;
import com.yk.bean.D81UdpBean;
import com.yk.bean.D82UdpBean;
import com.yk.blufi.BlufiClient;
import com.yk.blufi.udp.MatchListener;
import com.yk.blufi.udp.UdpServer;
import com.yk.common.YkDataPacket;
import com.yk.common.YkDataPacketLib;
import com.yk.helper.D81BlufiHelper;
import com.yk.helper.D81Helper;
import com.yk.helper.D82ScanWifiHelper;
import com.yk.helper.YKBleManager;
import com.yk.standin.D81BlufiDevice;
import com.yk.standin.D82Printer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The YK SDK's BLE helpers that no plug-in reaches, against the printers' BLE sides on the shadow GATT. */
@RunWith(RobolectricTestRunner.class)
public class YkBleHelpersTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, queue and D81.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final D81BlufiDevice d81 = new D81BlufiDevice();
    /** A D82 on the loopback, for the tests that start one. */
    private D82Printer d82;

    @Test
    public void d82ScanWifiListsTheNetworksThePrinterSees() throws Exception {
        D82Printer printer = YkPrinters.install();
        D82ScanWifiHelper helper = new D82ScanWifiHelper();
        D82ScanWifiHelper.IScanWifiListener listener = new D82ScanWifiHelper.IScanWifiListener() {
            @Override
            public void onScanWifiSuccess(ArrayList<YkWifiInfo> list) {
                events.add(list);
            }

            @Override
            public void onScanWifiFailure(int code) {
                events.add(code);
            }
        };
        helper.connectBle(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(D82Printer.BT_MAC),
                new D82ScanWifiHelper.IConnectBleListener() {
                    @Override
                    public void onConnected() {
                        helper.startScanWifi(listener);
                    }

                    @Override
                    public void onDisConnected() {
                    }
                });
        @SuppressWarnings("unchecked")
        List<YkWifiInfo> networks = (List<YkWifiInfo>) DartSide.await(events, 5000);
        // The printer is stopped before the asserts, so a failed assert doesn't leave it running
        // for the next test.
        printer.stop();
        assertEquals(D82Printer.NETWORKS_IN_RANGE.length, networks.size());
        assertEquals(D82Printer.WIFI_SSID, networks.get(0).getSsid());
        assertEquals(-45, networks.get(0).getRssi());
    }

    @After
    public void leaveTheNetwork() throws IOException {
        d81.stop();
        if (d82 != null) {
            d82.stop();
        }
    }

    /** A manager for the UUIDs given; its events go to the queue: "prepare", "disconnected", data, error codes. */
    private YKBleManager bleManager(String[] uuid) {
        YKBleManager manager = new YKBleManager(uuid);
        manager.setCallbackListener(new YKBleManager.ICallbackListener() {
            @Override
            public void onPrepare() {
                events.add("prepare");
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisConnected() {
                events.add("disconnected");
            }

            @Override
            public void onAcceptData(byte[] data) {
                events.add(data);
            }

            @Override
            public void onError(int errCode) {
                events.add(errCode);
            }

            @Override
            public void onMtuChange(int mtu) {
            }
        });
        return manager;
    }

    private void connect(YKBleManager manager, String address) {
        manager.connect(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @Test
    public void bleManagerReportsADeviceWithoutItsService() {
        // The D82 serves the CUS service, not the H702 one.
        YkPrinters.installGatt(D82Printer.BT_MAC, YkPrinters.SERVICE, YkPrinters.WRITE, YkPrinters.NOTIFY,
                new D82Printer()::onBleWrite);
        connect(bleManager(YKBleManager.UUID_H702), D82Printer.BT_MAC);
        // The missing H702 service shows up as a notify failure, followed by the link closing.
        assertEquals(YKBleManager.BleErrorCode.BLE_ERROR_OPEN_NOTIFY_FAIL, DartSide.await(events, 5000));
        assertEquals("disconnected", DartSide.await(events, 5000));
    }

    @Test
    public void bleManagerReportsAWriteThatCannotStart() {
        // A device whose service has no characteristic of the manager's write UUID.
        String other = "00:11:22:33:44:8F";
        // The service is the right one, but its write characteristic has a UUID the CUS manager
        // doesn't write to.
        YkPrinters.installGatt(other, YkPrinters.SERVICE, UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"),
                YkPrinters.NOTIFY, new D82Printer()::onBleWrite);
        YKBleManager manager = bleManager(YKBleManager.UUID_CUS);
        connect(manager, other);
        // prepare must arrive before any write is made; the failure shows only once a write is
        // made.
        assertEquals("prepare", DartSide.await(events, 5000));
        manager.writeData(YkDataPacket.getSnCommand(), 0);
        assertEquals(YKBleManager.BleErrorCode.BLE_WRITE_DATA_FAIL, DartSide.await(events, 5000));
        assertEquals("disconnected", DartSide.await(events, 5000));

        // A D82 whose Bluetooth stack turns the write down.
        YkPrinters.installGatt(D82Printer.BT_MAC, YkPrinters.SERVICE, YkPrinters.WRITE, YkPrinters.NOTIFY,
                new D82Printer()::onBleWrite);
        // The same manager connects again after the failed link, this time to a device with the
        // right characteristics.
        connect(manager, D82Printer.BT_MAC);
        assertEquals("prepare", DartSide.await(events, 5000));
        // The shadow GATT is told to refuse characteristic writes with a busy status, so the
        // failure comes from the stack rather than from the service layout.
        shadowOf(manager.getBluetoothGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        manager.writeData(YkDataPacket.getSnCommand(), 0);
        assertEquals(YKBleManager.BleErrorCode.BLE_WRITE_DATA_FAIL, DartSide.await(events, 5000));
    }

    @Test
    public void bleManagerWritesOnItsNextLinkAfterTheLinkDroppedWithAWriteWaiting() {
        YkPrinters.installGatt(D82Printer.BT_MAC, YkPrinters.SERVICE, YkPrinters.WRITE, YkPrinters.NOTIFY,
                new D82Printer()::onBleWrite);
        YKBleManager manager = bleManager(YKBleManager.UUID_CUS);
        // Without a link there is nothing to ask the MTU of, before the link and after it dropped.
        manager.setMtu(512);
        connect(manager, D82Printer.BT_MAC);
        assertEquals("prepare", DartSide.await(events, 5000));
        // This write is made on the first link, which is dropped right after it.
        manager.writeData(YkDataPacket.getSnCommand(), 60000);
        // The shadow GATT reports the printer as disconnected, as if the link had dropped.
        shadowOf(manager.getBluetoothGatt()).notifyDisconnection(D82Printer.BT_MAC);
        assertEquals("disconnected", DartSide.await(events, 5000));
        manager.setMtu(512);

        connect(manager, D82Printer.BT_MAC);
        assertEquals("prepare", DartSide.await(events, 5000));
        // On the second link, a fresh write must reach the printer and its answer must come back
        // as data.
        manager.writeData(YkDataPacket.getSnCommand(), 0);
        // The expected data is the R_SN frame carrying the printer's SN in UTF-8, which is how the
        // D82's onBleWrite answers the SN command.
        assertArrayEquals(YkDataPacketLib.frame(YkDataPacketLib.R_SN, D82Printer.SN.getBytes(StandardCharsets.UTF_8)),
                (byte[]) DartSide.await(events, 5000));
    }

    @Test
    public void d82RepliesThatFailedToParseStillCompare() {
        // A reply that lacks most keys, received twice from the same printer.
        String reply = "{\"ip\":\"127.0.0.1\",\"port\":9100}";
        // contains relies on equals, so two beans parsed from the same incomplete reply must
        // compare equal.
        assertTrue(List.of(new D82UdpBean(reply)).contains(new D82UdpBean(reply)));
    }

    @Test
    public void matchFindsTheD82ByItsMacWithoutColonsAndALaterRunKeepsItsOwnTimeout() throws IOException {
        d82 = YkPrinters.install();
        MatchListener listener = new MatchListener() {
            @Override
            public void onMatch(D82UdpBean d82UdpBean) {
                events.add(d82UdpBean);
            }

            @Override
            public void onNotMatch() {
                events.add("notMatch");
            }
        };
        UdpServer server = new UdpServer();
        // The MAC goes in without its colons, and 5000 is this run's timeout.
        server.starUdpServer(D82Printer.BT_MAC.replace(":", ""), listener, 5000);
        Object match = DartSide.await(events, 8000);
        // Any other event is compared as itself, so a failure shows what arrived instead of the
        // bean.
        assertEquals(D82Printer.SN, match instanceof D82UdpBean ? ((D82UdpBean) match).getDevId() : match);
        // Lets the run's receive thread end before the next run takes the port.
        assertNull(DartSide.await(events, 500));

        // A run for a printer that isn't there outlasts the first run's 5 s.
        server.starUdpServer("00:11:22:33:44:99", listener, 60000);
        // Waiting 6000 ms outlasts the first run's 5000 ms, so a notMatch from that run's timer
        // would show up here, while the second run's 60000 ms has not run out.
        assertNull(DartSide.await(events, 6000));
        // Stops the second run before the test ends.
        server.stopUdpServer();
    }

    /**
     * Installs the D81's Blufi GATT, starts provisioning, and returns once the start events have
     * come in order: START_BLE, then START_BLUFI. With fullProcess set, the full-process test
     * expects the helper to go on to get and parse the printer's data after Blufi.
     */
    private D81BlufiHelper blufi(String password, boolean fullProcess) {
        YkPrinters.installGatt(D81BlufiDevice.BT_MAC, BlufiClient.SERVICE, BlufiClient.WRITE, BlufiClient.NOTIFY,
                d81::onBleWrite);
        D81BlufiHelper helper = new D81BlufiHelper(activity, D81BlufiDevice.WIFI_SSID, password,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(D81BlufiDevice.BT_MAC), fullProcess,
                new D81BlufiHelper.IListener() {
                    @Override
                    public void onCallback(int code) {
                        events.add(code);
                    }

                    @Override
                    public void onGetData(D81UdpBean bean) {
                        events.add(bean);
                    }
                });
        // The configure time is set to 1000, and the wrong-password test expects its over-time
        // code within 5000 ms of START_BLUFI.
        helper.setConfigureOverTime(1000);
        helper.startBlufi();
        assertEquals(D81BlufiHelper.BlufiCode.START_BLE, DartSide.await(events, 5000));
        assertEquals(D81BlufiHelper.BlufiCode.START_BLUFI, DartSide.await(events, 5000));
        return helper;
    }

    @Test
    public void d81BlufiSucceedsWhenTheDeviceJoinsTheNetwork() {
        blufi(D81BlufiDevice.WIFI_PASSWORD, false);
        // With the right password the device joins, and a plain run ends with BLUFI_SUCCESS.
        assertEquals(D81BlufiHelper.BlufiCode.BLUFI_SUCCESS, DartSide.await(events, 5000));
    }

    @Test
    public void d81FullProcessFindsTheJoinedPrinterWhoseInfoNamesTheNetwork() throws IOException {
        D81BlufiHelper helper = blufi(D81BlufiDevice.WIFI_PASSWORD, true);
        // After success, the full process reports getting and then parsing the printer's data, and
        // then hands over the bean.
        assertEquals(D81BlufiHelper.BlufiCode.BLUFI_SUCCESS, DartSide.await(events, 5000));
        assertEquals(D81BlufiHelper.BlufiCode.GET_PRINTER_DATA, DartSide.await(events, 5000));
        assertEquals(D81BlufiHelper.BlufiCode.ANALYSIS_PRINTER_DATA, DartSide.await(events, 5000));
        D81UdpBean bean = (D81UdpBean) DartSide.await(events, 5000);
        // The helper is released before the TCP check, once the bean is in hand.
        helper.release();
        assertEquals(D81BlufiDevice.SN, bean.getCloudSn());

        D81Helper printer = new D81Helper();
        printer.setQueryPrintInfoListener(events::add);
        // The bean's server address and port must reach the printer over TCP: one info command
        // goes out and one frame comes back.
        try (Socket socket = new Socket(bean.getServerIp(), bean.getServerPort())) {
            socket.getOutputStream().write(YkDataPacket.getTcpPrinterInfoCommand());
            byte[] reply = YkDataPacketLib.readFrame(new DataInputStream(socket.getInputStream()));
            printer.handleData(reply, reply.length);
        }
        // The queue is polled, not awaited, so the info must already be queued by the time
        // handleData returns.
        YkTcpPrinterInfo info = (YkTcpPrinterInfo) events.poll();
        assertEquals(D81BlufiDevice.NAME, info.getDeviceName());
        assertEquals(D81BlufiDevice.WIFI_SSID, info.getWifiName());
    }

    @Test
    public void d81BlufiTimesOutWhenTheDeviceCannotJoin() {
        // A wrong password keeps the device off the network, so the helper gives up with
        // ERROR_BLUFI_OVER_TIME.
        blufi("wrong", false);
        assertEquals(D81BlufiHelper.BlufiCode.ERROR_BLUFI_OVER_TIME, DartSide.await(events, 5000));
    }
}
