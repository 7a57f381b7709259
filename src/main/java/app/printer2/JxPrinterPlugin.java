/*
 * Bridges a Flutter method channel named "JxPrinter" to the Bluetooth printer manager singleton,
 * answering each Dart call either at once or later from a printer callback. setup must run first:
 * it initializes the manager, installs the connection listener and registers handleMethodCall as
 * the channel handler. Every reply goes through sendResult, which answers the one stored pending
 * result and then clears it, so a call gets at most one reply and a newer call replaces an older
 * unanswered one. Status, battery and firmware callbacks are installed just before their query and
 * removed after their first reply, and the printing flag decides whether print outcomes are still
 * reported.
 */
package app.printer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import app.printer4.BluetoothPrinterManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.logging.Logger;

import listener.ConnectionCallback;

import command.PrintCommands;

import printer.protocol.IntParser;
import printer.protocol.PrinterFrameParser;

import job.PrintJob;

import model.BluetoothState;
import model.PaperSize;
import model.PrintMode;
import model.PrinterStatus;
import model.PrintState;

public class JxPrinterPlugin {
  /**
   * The single outstanding channel reply; each incoming call overwrites it, and sendResult nulls
   * it once used.
   */
  private MethodChannel.Result pendingResult;
  private MethodChannel methodChannel;
  /**
   * Channel-level density (0, 1 or other), mapped to the job density only when printing; defaults
   * to 1.
   */
  private int density = 1;
  /**
   * True from a print call until the first reported print state, completion or status reply clears
   * it.
   */
  private boolean printing = false;

  private void fetchPrinterStatus() {
    BluetoothPrinterManager.getInstance().setCutter(false);
    // The status callback is set before the query so the reply is not missed.
    BluetoothPrinterManager.getInstance().setStatusCallback(printerStatus -> handlePrinterStatus(printerStatus));
    BluetoothPrinterManager.getInstance().queryPrinterStatus();
  }

  private void handlePrinterStatus(PrinterStatus printerStatus) {
    Logger.log("JxPrinter", "printerStatus " + printerStatus);

    // Default text and code 0 cover every status other than the three handled cases.
    Object result = "空闲";
    int code = 0;
    switch (printerStatus) {
      case PrinterWithoutPaper:
        result = "缺纸";
        code = 1;
        break;
      case PrinterCoverUp:
        result = "开盖";
        code = 2;
        break;
      case PrinterOverHot:
        result = "过热";
        code = 3;
        break;
    }
    // while a print is pending, the status is reported as a numeric code
    if (printing) {
      printing = false;
      result = code;
    }
    sendResult(result);
    BluetoothPrinterManager.getInstance().setStatusCallback(null);
  }

  private void handleBatteryLevel(int cmd, byte[] data) {
    // the battery level is read from a slice of the reply bytes
    byte[] powerData = PrinterFrameParser.copyRange(data, 3, 2);
    // The two copied bytes are read as an unsigned 16-bit value, and the channel receives it as a
    // decimal string.
    int power = IntParser.parse(PrinterFrameParser.readUint16At(powerData, 0));
    sendResult(String.valueOf(power));
    // Cleared after a single reply, as the status callback is.
    BluetoothPrinterManager.getInstance().setDataCallback(null);
  }

  private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
    // Stored before the switch so asynchronous callbacks can answer this call later.
    pendingResult = result;
    Object methodResult = null;
    switch (call.method) {
      case "startScan":
      case "stopScan":
        // Scan calls return without a reply of their own.
        return;
      case "batteryLevel":
        BluetoothPrinterManager.getInstance().setAutoFeed(false);
        BluetoothPrinterManager.getInstance().setDataCallback((cmd, data) -> handleBatteryLevel(cmd, data));
        BluetoothPrinterManager.getInstance().queryBatteryLevel();
        return;
      case "density":
        // Stored only; the value takes effect in the next print call.
        density = call.argument("density");
        methodResult = true;
        break;
      case "snNumber":
        methodResult = "-";
        break;
      case "firmwareVersion":
        BluetoothPrinterManager.getInstance().setSilent(false);
        // The reply for this method arrives only as the string passed to the error callback,
        // which is cleared after it, so later errors cannot answer an unrelated call.
        BluetoothPrinterManager.getInstance().setErrorCallback(errString -> {
          sendResult(errString);
          BluetoothPrinterManager.getInstance().setErrorCallback(null);
        });
        BluetoothPrinterManager.getInstance().queryPrinterInfo();
        return;
      case "queryDensity":
        methodResult = density;
        break;
      case "macAddress":
        methodResult = BluetoothPrinterManager.getInstance().getDeviceAddress();
        break;
      case "bluetoothName":
        methodResult = BluetoothPrinterManager.getInstance().getDeviceName();
        break;
      case "isConnected":
        methodResult = BluetoothPrinterManager.getInstance().isConnected();
        break;
      case "connect": {
        String bluetoothName = call.argument("name");
        String macAddress = call.argument("address");
        // The reply comes from onStateChanged in setup: true when connected, false when pairing
        // or connecting fails.
        BluetoothPrinterManager.getInstance().connect(macAddress, bluetoothName);
        return;
      }
      case "disconnect":
        BluetoothPrinterManager.getInstance().disconnect();
        return;
      case "printerStatus":
        fetchPrinterStatus();
        return;
      case "print": {
        printing = true;
        byte[] bytes = call.argument("bytes");
        // The Dart side passes encoded image bytes, which are decoded into a single bitmap for the
        // job.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        PrintJob job = new PrintJob();
        job.getBitmaps().add(bitmap);
        // Maps channel density to job density: 0 gives 1, 1 gives 3, and any other value gives 5;
        // the default field value 1 yields 3.
        job.setDensity(density == 0 ? 1 : (density == 1 ? 3 : 5));
        job.setPrintMode(PrintMode.Mode_One);
        job.setPaperSize(PaperSize.A4);

        Bundle bundle = new Bundle();
        bundle.putParcelable("object1", job);
        // The job travels to the manager inside the bundle under the key "object1"; the call's
        // reply comes later from onPrintingState or onCompleted.
        BluetoothPrinterManager.getInstance().setAutoConnect(true).print(100125, bundle, new PrintCommands.PrintCallback() {
          @Override
          public void onProgress(int first, int second, int third, int fourth, int fifth) {
          }

          @Override
          public void onPrintingState(PrintState printState) {
            Logger.log("JxPrinter", "onPrintingState " + printState);
            int code;
            // Known failures map to codes 1, 2, 3 or 5, other listed failures to -1, and unlisted
            // states return without replying so printing stays pending.
            switch (printState) {
              case State_Without_Page:
                code = 1;
                break;
              case State_Cover_Up:
              case State_Cover_Up_When_Printing:
                code = 2;
                break;
              case State_Ribbon_Running_Out:
                code = -1;
                break;
              case State_Head_Over_Hot:
                code = 3;
                break;
              case State_Error:
              case State_Thermal_Mode_Mode_Have_Carbon_Frame:
                code = -1;
                break;
              case State_Without_Carbon_Frame:
                code = 5;
                break;
              case State_Printing_Process_BT_Disconnected:
                code = -1;
                break;
              case State_Page_Out_Track:
                code = -1;
                break;
              case State_Canceling_Print:
                code = -1;
                break;
              case State_Cancel_Print:
                code = -1;
                break;
              default:
                return;
            }
            // The flag check ensures only the first terminal state answers the print call.
            if (printing) {
              printing = false;
              sendResult(code);
            }
          }

          @Override
          public void onPreview(Bitmap bitmap, int value) {
          }

          @Override
          public void onCompleted() {
            Logger.log("JxPrinter", "onCompleted");
            if (printing) {
              printing = false;
              // A completed print is reported to Dart as 1.
              sendResult(1);
            }
          }
        });
        return;
      }
      default:
        // Cleared so no later callback can answer a call already answered with notImplemented.
        pendingResult = null;
        result.notImplemented();
        return;
    }
    // Synchronous cases reach this point through break and are answered immediately.
    sendResult(methodResult);
  }

  private void sendResult(Object result) {
    // Null means there is no call to answer, so late or repeated callbacks are dropped.
    if (pendingResult != null) {
      pendingResult.success(result);
      pendingResult = null;
    }
  }

  public void setup(Context context, FlutterEngine flutterEngine) {
    BluetoothPrinterManager.getInstance().init(context);
    // The model string and number are passed through unchanged to the manager.
    BluetoothPrinterManager.getInstance().setParam("XL-P808_XX", 300);
    BluetoothPrinterManager.getInstance().setListener(new ConnectionCallback() {
      @Override
      public void onInvalidAddress() {
      }

      @Override
      public void onStateChanged(BluetoothState bluetoothState, String name, String address) {
        Logger.log("JxPrinter", "onConnectionState: " + bluetoothState);
        Boolean result;
        // Only connect success or failure produces a reply; other states, such as connecting, are
        // ignored.
        switch (bluetoothState) {
          case BT_Connected:
            result = true;
            break;
          case BT_PairFailed:
          case BT_ConnectFailed:
            result = false;
            break;
          default:
            return;
        }
        sendResult(result);
      }
    });

    // The channel name must match the one used on the Dart side, or calls never reach this
    // handler.
    methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "JxPrinter");
    methodChannel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
  }
}
