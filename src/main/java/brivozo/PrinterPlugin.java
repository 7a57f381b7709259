/*
 * Bridges a Flutter method channel named "BrivoZo" to a Bluetooth label printer reached through
 * PrinterConnection. Each Dart call lands in onMethodCall, which keeps its Result in
 * pendingResult; some calls answer at once, while connect, print and printerStatus are answered
 * later by the main-looper handler when the connection reports a state change or incoming bytes.
 * Printing fits a decoded image onto a white label-sized bitmap, sends text setup commands, then
 * eight zlib-compressed image strips and a print command. Incoming bytes are parsed either as a
 * status JSON, whose battery, firmware and serial values are cached for later queries, or as a
 * print result turned into an error code. onAttachedToEngine must run before any call, since it
 * creates both the channel and the connection.
 */
package brivozo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.threading.ThreadUtils;
import app.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterPlugin {
    /**
     * Pixel size of the canvas every printed image is fitted onto; printLabel derives both
     * millimetre sizes and strip heights from it.
     */
    private static final int LABEL_WIDTH = 1664;
    private static final int LABEL_HEIGHT = 2376;

    private MethodChannel channel;
    private MethodChannel.Result pendingResult;
    private String batteryLevel, firmwareVersion, deviceName, deviceAddress, snNumber;
    private PrinterConnection connection;
    private String receivedData;
    /**
     * density is a selector, not the printer value: 0, 1 and anything else become 2, 5 and 8 in
     * printLabel, so the default 1 prints at 5.
     */
    private int density = 1, printerStatus;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Only a transition to STATE_CONNECTED answers the pending connect call; other
                    // states send no reply.
                    if (msg.arg1 == PrinterConnection.STATE_CONNECTED) {
                        replyResult(true);
                    }
                    break;
                case 2: // MESSAGE_READ
                    byte[] readBuf = (byte[]) msg.obj;
                    try {
                        // Each chunk goes through both parsers because the text alone decides
                        // which one applies; any exception, such as malformed JSON, is only logged
                        // so the handler keeps receiving.
                        String s = new String(readBuf, StandardCharsets.US_ASCII);
                        Log.d("BrivoZo", "data:" + s);
                        handleStatusResponse(s);
                        handlePrintResult(s);
                    } catch (Exception e) {
                        Log.e("BrivoZo", "MESSAGE_READ:" + e.getMessage());
                    }
                    break;
            }
        }
    };

    public void onAttachedToEngine(Context context, FlutterEngine flutterEngine) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "BrivoZo");
        channel.setMethodCallHandler(this::onMethodCall);

        connection = new PrinterConnection(context, handler);
    }

    private Bitmap centerOnWhite(Bitmap origin) {
        // Scale the original bitmap to fit within the label
        Bitmap scaled = scaleBitmap(origin, LABEL_WIDTH, LABEL_HEIGHT);
        // Create the result bitmap and a blank bitmap with the label's dimensions
        Bitmap result = Bitmap.createBitmap(LABEL_WIDTH, LABEL_HEIGHT, Bitmap.Config.ARGB_8888);
        Bitmap blankWithWhite = Bitmap.createBitmap(LABEL_WIDTH, LABEL_HEIGHT, Bitmap.Config.ARGB_8888);

        // Fill the blank bitmap with white
        blankWithWhite.eraseColor(android.graphics.Color.WHITE);

        Canvas canvas = new Canvas(result);
        // Draw the blank bitmap onto the result
        canvas.drawBitmap(blankWithWhite, 0, 0, null);
        // Calculate the position to center the scaled bitmap
        float centerX = (blankWithWhite.getWidth() - scaled.getWidth()) / 2;
        float centerY = (blankWithWhite.getHeight() - scaled.getHeight()) / 2;
        // Draw the scaled bitmap onto the result, centered
        canvas.drawBitmap(scaled, centerX, centerY, null);

        return result;
    }

    private void connectDevice(MethodCall call) {
        deviceName = call.argument("name");
        deviceAddress = call.argument("address");
        BluetoothDevice device = BluetoothAdapter
                .getDefaultAdapter()
                .getRemoteDevice(deviceAddress);
        connection.connect(device);
    }

    private void printLabel(MethodCall call) {
        // Worker-thread copy of the selector mapping, read once so a density call during printing
        // does not change this job.
        final int density;

        if (this.density == 0) {
            density = 2;
        } else if (this.density == 1) {
            density = 5;
        } else {
            density = 8;
        }

        byte[] data = call.argument("bytes");
        // Decode the image data and center it on a white label-sized bitmap
        Bitmap origin = centerOnWhite(BitmapFactory.decodeByteArray(data, 0, data.length));

        // With the 1664x2376 canvas these are 208 and 297; the same numbers serve as millimetre
        // sizes in SIZE and as the strip width and height in pixels below.
        int imageWidth = origin.getWidth() / 8,
                imageHeight = origin.getHeight() / 8;

        sendCommand("SET PAPER TATTOO");
        sendCommand("DENSITY " + density);
        sendCommand("SIZE " + imageWidth + " mm," + imageHeight + " mm");
        sendCommand("GAP 2 mm,0 mm");
        sendCommand("CLS");

        // Send the image in 8 horizontal strips, each zlib-compressed
        for (int i = 0; i < 8; i++) {
            // Strips start at rows 0, 297, ..., 2079, so the eighth ends exactly at row 2376; a
            // canvas height not divisible by 8 would leave rows unsent.
            int startIndex = i * imageHeight;
            Bitmap mBitmap = Bitmap.createBitmap(origin, 0, startIndex, origin.getWidth(), imageHeight);

            byte[] bmp = BitmapEncoder.encode(mBitmap, "0");
            byte[] codecontent = BitmapEncoder.pack(bmp);
            byte[] comprBytes = compressZlib(codecontent);

            // Header has the form "ZBITMAP 0,y,208,297,0,length," and is written just before the
            // compressed bytes, whose count it announces.
            StringBuilder sb = new StringBuilder();
            sb.append("ZBITMAP");
            sb.append(" ");
            sb.append(0);
            sb.append(",");
            sb.append(startIndex);
            sb.append(",");
            sb.append(imageWidth);
            sb.append(",");
            sb.append(imageHeight);
            sb.append(",");
            sb.append(0);
            sb.append(",");
            sb.append(comprBytes.length);
            sb.append(",");

            connection.write(sb.toString().getBytes());
            connection.write(comprBytes);

            try {
                // Pauses 200 ms after each strip; an interruption is rethrown unchecked on the
                // worker thread and ends the job before PRINT.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // Sends a bare CRLF after the binary strip data, before the PRINT command.
        sendCommand("");
        sendCommand("PRINT 1,1");
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Overwritten on every call, so a newer call takes over the reply slot of an earlier one
        // still waiting on the handler.
        pendingResult = result;

        switch (call.method) {
            case "batteryLevel":
                replyResult(batteryLevel);
                break;
            case "firmwareVersion":
                replyResult(firmwareVersion);
                break;
            case "bluetoothName":
                replyResult(deviceName);
                break;
            case "macAddress":
                replyResult(deviceAddress);
                break;
            case "snNumber":
                replyResult(snNumber);
                break;
            case "isConnected":
                replyResult(connection.getState() == PrinterConnection.STATE_CONNECTED);
                break;
            // These cases and disconnect answer null; print, connect and printerStatus send none
            // here, any reply comes later from handler messages.
            case "startScan":
            case "stopScan":
                replyResult(null);
                break;
            case "print":
                // Image processing and Bluetooth writes run on ThreadUtils workers to keep them
                // off the main thread; their answers come through the handler.
                ThreadUtils.execute(() -> printLabel(call));
                break;
            case "connect":
                ThreadUtils.execute(() -> connectDevice(call));
                break;
            case "disconnect":
                connection.stop();
                replyResult(null);
                break;
            case "printerStatus":
                // Binary request whose reply is the status JSON handled by handleStatusResponse,
                // which answers this call.
                byte[] cmd = HexUtil.fromHexString("1F57100030020A000000524541445F494E464F00");
                connection.write(cmd);
                break;
            case "density":
                // Stores the selector only; it takes effect at the next printLabel.
                density = (Integer) call.argument("density");
                replyResult(true);
                break;
            case "queryDensity":
                replyResult(density);
                break;
            default:
                // Cleared before notImplemented so a later handler reply cannot answer this
                // already-finished call.
                pendingResult = null;
                result.notImplemented();
                break;
        }
    }

    /**
     * Matches substrings, not parsed JSON; "success" is tested first, then printMsg 1, 6, 3 and 9
     * map to codes 1 to 4, and any other printResult text gives -1.
     */
    private void handlePrintResult(String data) {
        if (data.contains("printResult")) {
            final int errorCode;

            if (data.contains("success")) {
                errorCode = 0;
            } else if (data.contains("printMsg\":\"1")) {
                errorCode = 1;
            } else if (data.contains("printMsg\":\"6")) {
                errorCode = 2;
            } else if (data.contains("printMsg\":\"3")) {
                errorCode = 3;
            } else if (data.contains("printMsg\":\"9")) {
                errorCode = 4;
            } else {
                errorCode = -1;
            }

            replyResult(errorCode);
        }
    }

    private void handleStatusResponse(String data) throws JSONException {
        // The status JSON may arrive in several chunks: starts with "brand", ends with "overheatingNum";
        // every chunk between them belongs to it too.
        if (data.contains("brand")) {
            // A chunk with "brand" starts a fresh buffer, dropping any partial text; chunks that
            // arrive without an open buffer are ignored.
            receivedData = data;
        } else if (receivedData != null && !data.contains("overheatingNum")) {
            receivedData += data;
        }
        if (data.contains("overheatingNum")) {
            // Only the text before the first CRLF of the closing chunk is kept, so anything after
            // it never reaches the JSON parser.
            receivedData += data.split("\r\n")[0];
            JSONObject jsonData = new JSONObject(receivedData);
            printerStatus = jsonData.getInt("printerStatus");
            final String status;
            // Battery is kept as its decimal string, the form batteryLevel later returns to Dart.
            batteryLevel = String.valueOf(jsonData.getInt("battery"));
            firmwareVersion = jsonData.getString("softVer");
            snNumber = jsonData.getString("serial");

            // Codes 0 to 6 map to fixed status texts and any other code to an empty string, which
            // becomes the reply to printerStatus.
            switch (printerStatus) {
                case 0:
                    status = "空闲";
                    break;
                case 1:
                    status = "缺纸";
                    break;
                case 2:
                    status = "卡纸";
                    break;
                case 3:
                    status = "过热";
                    break;
                case 4:
                    status = "开盖";
                    break;
                case 5:
                    status = "打印中";
                    break;
                case 6:
                    status = "低电量";
                    break;
                default:
                    status = "";
                    break;
            }

            replyResult(status);
        }
    }

    /**
     * Answers at most once per stored Result and then clears it; with nothing pending, the value
     * is silently dropped.
     */
    private void replyResult(Object data) {
        if (pendingResult != null) {
            pendingResult.success(data);
            pendingResult = null;
        }
    }

    private Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth(), height = origin.getHeight();
        float wScale = (float) newWidth / width, hScale = (float) newHeight / height;
        // Uses the smaller ratio so the image fits both dimensions with its aspect kept: 800x600
        // into 1664x2376 gives min(2.08, 3.96) = 2.08, producing 1664x1248.
        float scale = Math.min(wScale, hScale);// 保持宽高等比缩放
        Matrix mMatrix = new Matrix();
        mMatrix.postScale(scale, scale);
        // The final true enables bilinear filtering while the matrix is applied.
        return Bitmap.createBitmap(origin, 0, 0, width, height, mMatrix, true);
    }

    private void sendCommand(String cmd) {
        // Every text command ends with CRLF; the ZBITMAP header is the only command written
        // without it.
        connection.write((cmd + "\r\n").getBytes());
    }

    private byte[] compressZlib(byte[] data) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // DeflaterOutputStream with the default Deflater writes zlib format, header and
            // checksum included.
            DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(stream);
            deflaterOutputStream.write(data);
            // Closing finishes the deflate stream; reading the buffer before this would lose the
            // last compressed bytes.
            deflaterOutputStream.close();

            return stream.toByteArray();
        } catch (Exception e) {
            Log.e("BrivoZo", "zlibCompress:" + e.getMessage());
        }

        // Reached only after a logged exception, so the caller then receives null instead of
        // bytes.
        return null;
    }
}
