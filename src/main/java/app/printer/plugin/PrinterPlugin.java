package app.printer.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import printer.sdk.config.AppContextHolder;
import printer.sdk.core.PrintJob;
import printer.sdk.core.Printer;
import printer.sdk.core.PrinterCommand;
import printer.sdk.core.PrinterFactory;
import printer.sdk.listener.ConnectionCallback;
import printer.sdk.listener.DataListener;
import printer.sdk.model.PrintImage;
import printer.sdk.model.PrinterDevice;
import printer.sdk.model.PrinterResponse;
import printer.sdk.util.ThreadUtils;

/**
 * Each channel call replaces the stored call and result, so device replies and connection events
 * always answer the latest call.
 */
public class PrinterPlugin {

    private MethodChannel channel;
    private MethodChannel.Result result;
    private MethodCall call;

    private Printer printer = PrinterFactory.getInstance().create(1);
    private int density = 1;

    /**
     * Set by print and cleared by the first device response after it.
     */
    private boolean printing;

    /**
     * Connection events reply true or false only if a call is still pending.
     */
    private ConnectionCallback callback = new ConnectionCallback() {

        @Override
        public void onConnected() {
            sendResult(true);
        }

        @Override
        public void onConnectFailed(String s) {
            sendResult(false);
        }

        @Override
        public void onDisconnected() {
            sendResult(false);
        }
    };

    private DataListener dataListener = new DataListener() {

        // Responses are routed by the latest call's method, not by the request that produced them.
        @Override
        public void onRead(PrinterResponse response) {
            Log.d("AyPrinter", "readCall: " + response);
            if (call == null) {
                return;
            }
            String method = call.method;

            String result;
            switch (method) {
                case "printerStatus":
                    // Status codes other than the four listed reply an empty string.
                    switch (response.data[0]) {
                        case (byte) 0x00:
                            result = "空闲";
                            break;
                        case (byte) 0x04:
                            result = "缺纸";
                            break;
                        case (byte) 0x06:
                            result = "开盖";
                            break;
                        case (byte) 0x08:
                            result = "低电量";
                            break;
                        default:
                            result = "";
                            break;
                    }
                    break;
                case "batteryLevel":
                    // A one-byte reply holds the level in byte 0, longer ones in byte 1. Bytes are
                    // signed, so 0x64 gives "100" but 0xC8 gives "-56".
                    boolean oneByte = response.data.length == 1;
                    result = String.valueOf(oneByte ? response.data[0] : response.data[1]);
                    break;
                case "print":
                    // The first response after a print is skipped; the next one decides the
                    // outcome.
                    if (printing) { // the first response after a print request is ignored
                        printing = false;
                        return;
                    }
                    switch (response.data[0]) {
                        case (byte)0xAA:
                        case (byte)0x4F:
                            sendResult(0);
                            break;
                        // Byte 1 is returned as the code, signed.
                        case (byte)0xFF:
                            sendResult(response.data[1]);
                            break;
                        default:
                            sendResult(-1);
                            break;
                    }
                    // The queue is emptied once an outcome arrives, so the next print starts from
                    // an empty queue.
                    printer.getPrintQueue().clear();
                    return;
                default:
                    result = printer.parseResponse(response);
                    break;
            }
            sendResult(result);
        }

        @Override
        public void onSendStatus(PrinterResponse response) {
            if (response.status != 1) {
                Log.e("AyPrinter", "sendStatus: " + response.status);
            }
        }
    };

    /**
     * Stores call and result before dispatch so callbacks can answer them. Scan calls return with
     * no reply.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        this.call = call;
        this.result = result;
        switch (call.method) {
            case "startScan":
            case "stopScan":
                return;
            case "isConnected":
                sendResult(printer.isConnected());
                break;
            // Only stored for later print jobs; no reply is sent. The argument must be a present
            // integer, or the cast fails.
            case "density":
                density = (int) call.argument("density");
                break;
            case "queryDensity":
                sendResult(density);
                break;
            case "print":
                // Set before submitting, so the response that follows is skipped in onRead.
                printing = true;
                int paperType = (int) call.argument("paperType");
                byte[] bytes = (byte[]) call.argument("bytes");
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                // The image name must match the one given to drawImage.
                printer.getPrintQueue().addImage(128, new PrintImage("name", bitmap));
                PrintJob.Builder builder = printer.getPrintQueue().newJob();

                builder.begin();
                builder.setDensity(density);
                builder.setPaperType(paperType);
                builder.setPosition(216, 0);
                builder.drawImage("name");
                if (paperType == 1) {
                    builder.feed(120);
                } else {
                    builder.feedDefault();
                }
                builder.end();

                printer.getPrintQueue().submit(builder);
                break;
            case "firmwareVersion":
                // Query commands only send; the reply comes from onRead.
                printer.send(PrinterCommand.firmwareVersion(), false);
                break;
            case "printerStatus":
                printer.send(PrinterCommand.printerStatus(), false);
                break;
            case "batteryLevel":
                printer.send(PrinterCommand.batteryLevel(), false);
                break;
            case "snNumber":
                printer.send(PrinterCommand.serialNumber(), false);
                break;
            case "macAddress":
            case "bluetoothName":
                sendResult("-");
                break;
            case "disconnect":
                // No direct reply; onDisconnected answers false if a call is pending.
                printer.disconnect();
                break;
            case "connect":
                String address = (String) call.argument("address");
                PrinterDevice connectDevice = PrinterDevice.fromAddress(address);
                connectDevice.modelName = "A80";
                // Connects off the caller's thread; the connection callback answers true or false.
                ThreadUtils.execute(() -> sendCommand(connectDevice));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void sendCommand(PrinterDevice connectDevice) {
        printer.connect(connectDevice);
    }

    private void sendResult(Object t) {
        if (result != null) {
            result.success(t);
            result = null;
        }
    }

    /**
     * Initialization and listeners are set before the channel handler, so no call arrives before
     * they exist.
     */
    public void attachToEngine(Activity activity, FlutterEngine flutterEngine) {
        AppContextHolder.init(activity.getApplication(), "yW8yR9Tn7zw=");
        printer.setConnectionCallback(callback);
        printer.setDataListener(dataListener);
        (channel = new MethodChannel(flutterEngine.k().j(), "AyPrinter"))
                .setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

}
