/*
 * Bridges the Flutter method channel "YkD82Printer" to a D82 printer reached over TCP. Calls
 * arrive in onMethodCall, which stores the result in pendingResult. Each call is answered either
 * at once or later by a helper callback through replyResult. "connect" runs a UDP search, and the
 * first answer opens the TCP link through TcpClient. It then starts a blocking read loop that
 * feeds bytes to D82Helper, whose listeners answer serial number, firmware and print requests.
 * "configWifi" hands Wi-Fi credentials to the printer over Bluetooth. onAttachedToEngine must run
 * first, since it creates the helper, sets the activity and registers the handler.
 */
package app.printer3;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.yk.YKPrinterInfoV2;
import com.yk.YkConstant;
import com.yk.bean.D82UdpBean;
import com.yk.blufi.udp.FindListener;
import com.yk.blufi.udp.UdpServer;
import com.yk.common.YkDataPacket;
import com.yk.helper.D82BlufiHelper;
import com.yk.helper.D82Helper;

import app.threading.ThreadUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class YkD82PrinterPlugin {
    private Activity activity;
    private MethodChannel channel;
    /**
     * Holds the one call that can still be answered; each incoming call replaces it, and
     * replyResult clears it after answering.
     */
    private MethodChannel.Result pendingResult;

    private UdpServer udpServer;
    private D82Helper printerHelper;
    private D82BlufiHelper blufiHelper;
    private YKPrinterInfoV2 ykPrinterInfo;
    /**
     * Print darkness level: -1 until the first status report or a "density" call sets it, then
     * normally 0, 1 or 2, which handlePrint turns into power 5, 9 or 13.
     */
    private int density = -1;

    private String deviceAddress;
    private BluetoothDevice bluetoothDevice;
    private String deviceName;
    /**
     * Set by connectToDevice on a worker thread and cleared by disconnect, configWifi or the end
     * of the read loop; read by "isConnected".
     */
    private boolean connected;

    /**
     * Answers on the UI thread, where calls arrive and replace the slot. Clears the slot after
     * answering, so later callbacks find nothing and their values are dropped.
     */
    void replyResult(Object result) {
        activity.runOnUiThread(() -> {
            MethodChannel.Result r = pendingResult;
            if (r != null) {
                r.success(result);
                pendingResult = null;
            }
        });
    }

    /**
     * Writes on a worker thread without answering any call, and a failed write is only logged.
     * PrintCallbackListener sends the helper's commands through here.
     */
    void sendCommand(final byte[] data) {
        ThreadUtils.execute(() -> writeToSocket(data));
    }

    /**
     * Like sendCommand, for a request whose reply answers the pending call: when the write fails
     * no reply can come, so the call is answered with null.
     */
    private void sendRequest(final byte[] data) {
        ThreadUtils.execute(() -> {
            if (!writeToSocket(data)) {
                replyResult(null);
            }
        });
    }

    /**
     * 基于UDP查找设备
     */
    private void startUdpSearch() {
        // A second "connect" while a search runs starts nothing; the running search answers
        // whichever call holds the slot at that time.
        if (udpServer != null) {
            return;
        }
        udpServer = new UdpServer();
        udpServer.starUdpServer(new FindListener() {
            @Override
            public void onFind(D82UdpBean d82UdpBean) {
                // Connecting and the read loop block, so they run on a worker thread while this
                // callback returns and stops the search.
                ThreadUtils.execute(() -> connectToDevice(d82UdpBean));
                // 设备应答成功，关闭搜索
                stopUdpServer();
            }

            /**
             * 当搜索超过设定超时时间，回调此方法
             */
            @Override
            public void onFindOver() {
                // Reached after the 10000 ms search limit passed below, and answers false. The
                // search is cleared so that a later "connect" starts a new one.
                stopUdpServer();
                replyResult(false);
            }

            private void connectToDevice(D82UdpBean d82UdpBean) {
                // TcpClient.connect only opens a socket when none exists, so the old link is
                // closed first; otherwise the new host and port would be ignored.
                TcpClient.close();
                String host = d82UdpBean.getIp();
                int port = d82UdpBean.getPort();
                TcpClient.setHost(host);
                TcpClient.setPort(port);
                connected = TcpClient.connect();
                // The connect call is answered before the loop starts; the loop then holds this
                // worker thread for as long as the link lasts.
                replyResult(connected);
                if (connected) {
                    InputStream input = TcpClient.getInputStream();
                    // Only the first num bytes of each read are new, so the count goes to
                    // handleData with the buffer; a read of 37 bytes passes (bytes, 37).
                    byte[] bytes = new byte[200];
                    // Reads until an exception occurs or the printer closes the link, then sets
                    // input to null to leave the loop.
                    while (input != null) {
                        try {
                            int num = input.read(bytes);
                            if (num < 0) {
                                throw new EOFException("closed by the printer");
                            }
                            printerHelper.handleData(bytes, num);
                        } catch (Exception e) {
                            Log.e("YkD82Printer", "TcpClient " + e);
                            connected = false;
                            // Flutter method channels must be used from the main thread, so the
                            // disconnect notice is posted there.
                            activity.runOnUiThread(this::onDeviceDisconnected);
                            input = null;
                        }
                    }
                }
            }

            private void onDeviceDisconnected() {
                channel.invokeMethod("deviceDisconnect", null);
            }
        }, 10000L);
    }

    private void stopUdpServer() {
        if (udpServer != null) {
            udpServer.stopUdpServer();
            udpServer = null;
        }
    }

    /**
     * 进行配网
     */
    private void configWifi(String ssid, String pswd) {
        // Provisioning drops the TCP link and any running search first, so "isConnected" reports
        // false from here on.
        connected = false;
        TcpClient.close();
        stopUdpServer();

        // Only one provisioning helper exists at a time; the previous one is released before a new
        // one is made.
        if (blufiHelper != null) {
            blufiHelper.release();
            blufiHelper = null;
        }
        // bluetoothDevice comes from the last "connect" call, so that call must come first.
        blufiHelper = new D82BlufiHelper(activity, ssid, pswd, bluetoothDevice,
                this::onBlufiStatus);
        blufiHelper.setConfigWifiOverTime(30000L);
        blufiHelper.startBlufi();
    }

    private void initPrinterHelper() {
        printerHelper = new D82Helper();
        printerHelper.setPrinterStatusNotifyListener(this::onPrinterInfo);
        printerHelper.setGetFirmwareVersionListener(this::onFirmwareVersion);
        printerHelper.setGetSnListener(this::onSerialNumber);
        printerHelper.setPrintCompletedListener(this::onPrintCompleted);
    }

    /**
     * Success answers true and the listed failure codes answer false; any other code is only
     * logged and leaves the call pending.
     */
    private void onBlufiStatus(int code) {
        Log.d("YkD82Printer", "D82BlufiHelper code:" + code);
        if (code == D82BlufiHelper.ConfigWifiCode.CONFIG_WIFI_SUCCESS) {
            replyResult(true);
        } else if (code == D82BlufiHelper.ConfigWifiCode.CONFIG_WIFI_FAILURE_OVERTIME ||
                code == D82BlufiHelper.ConfigWifiCode.CONFIG_WIFI_FAILURE_DEFAULT ||
                code == D82BlufiHelper.ConfigWifiCode.CONFIG_WIFI_FAILURE_NOT_FIND_AP) {
            replyResult(false);
        } else if (code == D82BlufiHelper.ConfigWifiCode.BLE_DISCONNECTED ||
                code == D82BlufiHelper.ConfigWifiCode.ERROR_GET_SN_EMPTY) {
            replyResult(false);
        }
    }

    private void onPrinterInfo(YKPrinterInfoV2 info) {
        ykPrinterInfo = info;
        if (density == -1) {
            int power = ykPrinterInfo.getDensity();
            // Only the first report sets the level, and only if no "density" call came before.
            // Power up to 5 gives 0, 6 to 9 gives 1, and above 9 gives 2. A reported power of 7
            // gives 1, which handlePrint prints with power 9.
            density = power <= 5 ? 0 : (power <= 9 ? 1 : 2);
        }
    }

    /**
     * This listener and the next two answer the pending call: the version for "firmwareVersion",
     * the number for "snNumber", and 0 when a print finishes.
     */
    private void onFirmwareVersion(String version) {
        replyResult(version);
    }

    private void onSerialNumber(String number) {
        replyResult(number);
    }

    private void onPrintCompleted() {
        replyResult(0);
    }

    /**
     * Runs on a worker thread. The image arrives as encoded bytes and is decoded to a Bitmap.
     * Density 0 prints with power 5, 1 with 9, and any other value, including -1, with 13. The
     * call is answered later with 0 by onPrintCompleted or -1 by PrintCallbackListener.
     */
    private void handlePrint(MethodCall call) {
        byte[] bytes = call.argument("bytes");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int printerPower = 13;
        if (density == 0) {
            printerPower = 5;
        } else if (density == 1) {
            printerPower = 9;
        }
        byte[] data = YkDataPacket.getPrintImgWithTypeCommand("D82", bitmap, 25,
                printerPower, false,
                false, true, 0f,
                0f, 2400, true);
        // The helper sends its commands back through PrintCallbackListener, which writes them to
        // the socket with sendCommand.
        printerHelper.print(data, new PrintCallbackListener(this));
    }

    /**
     * Does nothing when no connection exists or data is null. Write errors are logged. Returns
     * whether the data was written.
     */
    private static boolean writeToSocket(byte[] data) {
        OutputStream output = TcpClient.getOutputStream();
        if (output == null || data == null) {
            return false;
        }
        try {
            output.write(data);
            return true;
        } catch (IOException e) {
            Log.d("YkD82Printer", "sendCommend " + e);
            return false;
        }
    }

    /**
     * Runs on the UI thread. The result is stored before the switch so that every branch, and
     * every later callback, answers through replyResult. Branches that set reply are answered
     * after the switch; branches that start work leave reply null and are answered by that work's
     * callback.
     */
    private void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        pendingResult = result;
        Object reply = null;
        switch (methodCall.method) {
            case "startScan":
            case "stopScan":
                // Nothing to do; answered with null.
                replyResult(null);
                break;
            case "connect":
                deviceName = methodCall.argument("name");
                deviceAddress = methodCall.argument("address");
                // The Bluetooth device is looked up from the address now and kept for
                // "configWifi"; the connection itself goes over TCP after the UDP search.
                bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(deviceAddress);
                startUdpSearch();
                break;
            case "disconnect":
                connected = false;
                TcpClient.close();
                stopUdpServer();
                replyResult(null);
                break;
            case "isConnected":
                // Reports the flag from the last connect attempt, cleared when the read loop ends;
                // not a live check of the socket.
                reply = connected;
                break;
            case "configWifi":
                String ssid = methodCall.argument("ssid");
                String pswd = methodCall.argument("pswd");
                configWifi(ssid, pswd);
                break;
            case "bluetoothName":
                replyResult(deviceName);
                break;
            case "macAddress":
                replyResult(deviceAddress);
                break;
            case "snNumber":
                sendRequest(YkDataPacket.getSnCommand());
                break;
            case "firmwareVersion":
                sendRequest(YkDataPacket.getFirmwareVersionD82Command());
                break;
            case "print":
                ThreadUtils.execute(() -> handlePrint(methodCall));
                break;
            case "density":
                // The value is stored as given and overrides the level from status reports, since
                // onPrinterInfo only sets it while it is -1.
                density = methodCall.argument("density");
                reply = true;
                break;
            case "queryDensity":
                reply = density;
                break;
            case "printerStatus":
                // Later checks override earlier ones, so overheating wins. ykPrinterInfo stays
                // null until the first status report, and the status is "" until then.
                if (ykPrinterInfo == null) {
                    reply = "";
                    break;
                }
                String status = "空闲";
                if (ykPrinterInfo.isPrinting()) {
                    status = "打印中";
                }
                if (ykPrinterInfo.isPaperOut()) {
                    status = "缺纸";
                }
                if (ykPrinterInfo.isUncap()) {
                    status = "开盖";
                }
                if (ykPrinterInfo.isOverHeating()) {
                    status = "过热";
                }
                reply = status;
                break;
            case "batteryLevel":
                reply = "-";
                break;
            default:
                // The slot is cleared before notImplemented so that a late callback cannot answer
                // this call a second time.
                pendingResult = null;
                result.notImplemented();
                break;
        }
        // A null reply means the call was answered in its branch or will be answered by a
        // callback.
        if (reply != null) {
            replyResult(reply);
        }
    }

    public void onAttachedToEngine(Activity hostActivity, FlutterEngine flutterEngine) {
        // The packet type is set before the helper is made, and the activity before the handler is
        // registered, since replyResult posts to the activity.
        YkDataPacket.init(YkConstant.DeviceType.CUS_V2);
        initPrinterHelper();
        activity = hostActivity;
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "YkD82Printer");
        channel.setMethodCallHandler(this::onMethodCall);
    }
}
