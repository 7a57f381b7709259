package com.renmedex.scanprint;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.yk.YkTcpPrinterInfo;
import com.yk.YkWifiInfo;
import com.yk.bean.D81UdpBean;
import com.yk.blufi.BlufiClient;
import com.yk.common.YkDataPacket;
import com.yk.common.YkDataPacketLib;
import com.yk.helper.D81BlufiHelper;
import com.yk.helper.D81Helper;
import com.yk.helper.D82ScanWifiHelper;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The YK SDK's BLE helpers that no plug-in reaches, against the printers' BLE sides on the shadow GATT. */
@RunWith(RobolectricTestRunner.class)
public class YkBleHelpersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final D81BlufiDevice d81 = new D81BlufiDevice();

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
        printer.stop();
        assertEquals(D82Printer.NETWORKS_IN_RANGE.length, networks.size());
        assertEquals(D82Printer.WIFI_SSID, networks.get(0).getSsid());
        assertEquals(-45, networks.get(0).getRssi());
    }

    @After
    public void leaveTheNetwork() throws IOException {
        d81.stop();
    }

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
        helper.setConfigureOverTime(1000);
        helper.startBlufi();
        assertEquals(D81BlufiHelper.BlufiCode.START_BLE, DartSide.await(events, 5000));
        assertEquals(D81BlufiHelper.BlufiCode.START_BLUFI, DartSide.await(events, 5000));
        return helper;
    }

    @Test
    public void d81BlufiSucceedsWhenTheDeviceJoinsTheNetwork() {
        blufi(D81BlufiDevice.WIFI_PASSWORD, false);
        assertEquals(D81BlufiHelper.BlufiCode.BLUFI_SUCCESS, DartSide.await(events, 5000));
    }

    @Test
    public void d81FullProcessFindsTheJoinedPrinterWhoseInfoNamesTheNetwork() throws IOException {
        D81BlufiHelper helper = blufi(D81BlufiDevice.WIFI_PASSWORD, true);
        assertEquals(D81BlufiHelper.BlufiCode.BLUFI_SUCCESS, DartSide.await(events, 5000));
        assertEquals(D81BlufiHelper.BlufiCode.GET_PRINTER_DATA, DartSide.await(events, 5000));
        assertEquals(D81BlufiHelper.BlufiCode.ANALYSIS_PRINTER_DATA, DartSide.await(events, 5000));
        D81UdpBean bean = (D81UdpBean) DartSide.await(events, 5000);
        helper.release();
        assertEquals(D81BlufiDevice.SN, bean.getCloudSn());

        D81Helper printer = new D81Helper();
        printer.setQueryPrintInfoListener(events::add);
        try (Socket socket = new Socket(bean.getServerIp(), bean.getServerPort())) {
            socket.getOutputStream().write(YkDataPacket.getTcpPrinterInfoCommand());
            byte[] reply = YkDataPacketLib.readFrame(new DataInputStream(socket.getInputStream()));
            printer.handleData(reply, reply.length);
        }
        YkTcpPrinterInfo info = (YkTcpPrinterInfo) events.poll();
        assertEquals(D81BlufiDevice.NAME, info.getDeviceName());
        assertEquals(D81BlufiDevice.WIFI_SSID, info.getWifiName());
    }

    @Test
    public void d81BlufiTimesOutWhenTheDeviceCannotJoin() {
        blufi("wrong", false);
        assertEquals(D81BlufiHelper.BlufiCode.ERROR_BLUFI_OVER_TIME, DartSide.await(events, 5000));
    }
}
