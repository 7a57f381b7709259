/*
 * Bridges a Flutter method channel named AyPrinter to a Bluetooth printer object. attachToEngine
 * attaches connection and data listeners to the printer, then routes each channel call to
 * handleMethodCall. Calls that can be answered locally get their reply at once. Device queries and
 * print jobs are sent to the printer and answered later from dataListener, and connection events
 * answer through callback. All replies go through sendResult, and dataListener reads each device
 * reply according to the stored call's method and the printing flag.
 */
package app.printer.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

import app.ble.gatt.PrintJob;
import app.ble.gatt.PrinterBase;
import app.ble.gatt.PrinterFactory;
import app.ble.link.Command;
import app.callback.ResultCallback;
import app.context.AppContextHolder;
import app.model.PrintImage;
import app.model.Result;
import app.printer.callback.ConnectListener;
import app.printer.model.DeviceInfo;
import app.threading.ThreadUtils;

/**
 * Each channel call replaces the stored call and result, so device replies and connection events
 * always answer the latest call; a call still waiting is answered with null first.
 */
public class PrinterPlugin {

    private MethodChannel channel;
    private MethodChannel.Result result;
    private MethodCall call;

    /**
     * Single printer instance used for every command, print job and connection event of this
     * plugin.
     */
    private PrinterBase printer = (PrinterBase) PrinterFactory.getInstance().getChannel(1, true);
    /**
     * Print density kept between calls: the density call sets it, queryDensity reports it and each
     * print job is built with it; it starts at 1.
     */
    private int density = 1;

    /**
     * Set when a print job is queued and cleared by the first data reply after it, so only the
     * following reply settles the print call.
     */
    private boolean printing;

    /**
     * Connection events answer whatever call is still waiting, not only connect: success gives
     * true, and a failed connect or a disconnect gives false.
     */
    private ConnectListener callback = new ConnectListener() {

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

    /**
     * Turns a device reply into the channel answer, reading it according to the method of the last
     * stored call; a reply that arrives with no stored call is dropped.
     */
    private ResultCallback dataListener = new ResultCallback() {

        @Override
        public void onSuccess(Result response) {
            Log.d("AyPrinter", "readCall: " + response);
            if (call == null) {
                return;
            }
            String method = call.method;

            // This local shadows the field of the same name; sendResult still answers the stored
            // channel result.
            String result;
            switch (method) {
                case "printerStatus":
                    // Maps the first reply byte to a status label, and any other byte gives an
                    // empty string; the reply must hold at least one byte.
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
                    boolean oneByte = response.data.length == 1;
                    // A one-byte reply carries the level in that byte, a longer one in its second
                    // byte; e.g. data {0x01, 0x50} gives "80". The byte is signed, so values above
                    // 0x7F come out negative.
                    result = String.valueOf(oneByte ? response.data[0] : response.data[1]);
                    break;
                case "print":
                    if (printing) { // the first response after a print request is ignored
                        printing = false;
                        return;
                    }
                    switch (response.data[0]) {
                        case (byte)0xAA:
                        case (byte)0x4F:
                            sendResult(0);
                            break;
                        case (byte)0xFF:
                            sendResult(response.data[1]);
                            break;
                        default:
                            sendResult(-1);
                            break;
                    }
                    // The connection is reset after the print reply, and the return skips the
                    // shared sendResult below, where the local result was never assigned on this
                    // path.
                    printer.getConnection().reset();
                    return;
                default:
                    // Other methods, such as firmwareVersion and snNumber, are decoded by the
                    // printer from the reply's command and data.
                    result = printer.parseResponse(response.command, response.data);
                    break;
            }
            sendResult(result);
        }

        @Override
        public void onFailure(Result response) {
            // A status of 1 is not logged, and no failure answers the waiting call, which stays
            // open until the next call replaces it.
            if (response.status != 1) {
                Log.e("AyPrinter", "sendStatus: " + response.status);
            }
        }
    };

    /**
     * Stores the call and its result, then either answers at once (isConnected, queryDensity,
     * macAddress, bluetoothName) or starts device work whose reply comes later through
     * dataListener or callback.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // A call still waiting for its reply is answered with null before it is replaced.
        sendResult(null);
        this.call = call;
        this.result = result;
        switch (call.method) {
            case "startScan":
            case "stopScan":
                // Scanning needs no device work here; the stored result stays open and is answered
                // with null when the next call arrives.
                return;
            case "isConnected":
                sendResult(printer.isConnected());
                break;
            case "density":
                // No answer is sent, so the call is settled with null by the next call; a missing
                // argument throws on unboxing and the handler in attachToEngine rethrows it.
                density = (int) call.argument("density");
                break;
            case "queryDensity":
                sendResult(density);
                break;
            case "print":
                // Set before the job is queued so that the first reply it triggers is skipped in
                // dataListener.
                printing = true;
                int paperType = (int) call.argument("paperType");
                byte[] bytes = (byte[]) call.argument("bytes");
                // BitmapFactory returns null when the bytes are not a decodable image, and a
                // missing bytes argument throws here.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                // The bitmap is queued under the same name that addImage uses below, so the two
                // names must match.
                printer.getConnection().enqueueBitmaps(128, Collections.singletonList(new PrintImage("name", bitmap)));
                PrintJob builder = printer.getConnection().newJob();

                // The job settings sit between enable and disable; paper type 1 gets a line-dot
                // setting, and any other type uses fixedPoint.
                builder.enable();
                builder.setDensity(density);
                builder.setPaperType(paperType);
                builder.setPaperSize(216, 0);
                builder.addImage("name", 1);
                if (paperType == 1) {
                    builder.setLineDots(120);
                } else {
                    builder.fixedPoint();
                }
                builder.disable();

                printer.getConnection().addJob(builder);
                break;
            case "firmwareVersion":
                printer.send(Command.firmwareVersion(), false);
                break;
            case "printerStatus":
                printer.send(Command.printerStatus(), false);
                break;
            case "batteryLevel":
                printer.send(Command.batteryLevel(), false);
                break;
            case "snNumber":
                printer.send(Command.serialNumber(), false);
                break;
            case "macAddress":
            case "bluetoothName":
                sendResult("-");
                break;
            case "disconnect":
                printer.disconnect();
                break;
            case "connect":
                String address = (String) call.argument("address");
                DeviceInfo connectDevice = DeviceInfo.fromAddress(address);
                connectDevice.model = "A80";
                // Connecting is handed to ThreadUtils.execute; the channel answer comes later from
                // callback when the printer reports success, failure or disconnection.
                ThreadUtils.execute(() -> connect(connectDevice));
                break;
            default:
                // The field is cleared before answering, so a later sendResult cannot answer this
                // call a second time.
                this.result = null;
                result.notImplemented();
                break;
        }
    }

    private void connect(DeviceInfo connectDevice) {
        printer.connect(connectDevice);
    }

    /**
     * Answers the stored result at most once and then clears it; with no stored result the value
     * is dropped.
     */
    private void sendResult(Object t) {
        if (result != null) {
            result.success(t);
            result = null;
        }
    }

    public void attachToEngine(Activity activity, FlutterEngine flutterEngine) {
        // Context setup comes first, and both listeners are attached before the channel exists, so
        // replies to the earliest calls already have a handler.
        AppContextHolder.init(activity.getApplication(), "yW8yR9Tn7zw=");
        printer.connectListener = callback;
        printer.setListener(dataListener);
        (channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "AyPrinter"))
                .setMethodCallHandler((call, result) -> {
                    try {
                        handleMethodCall(call, result);
                    } catch (RuntimeException e) {
                        // The host answers a call that throws with an error, so it waits no longer.
                        this.result = null;
                        throw e;
                    }
                });
    }

}
