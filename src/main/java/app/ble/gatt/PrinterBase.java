/*
 * Runs a printer connection on one worker thread that takes turns writing queued tasks and reading
 * replies. Callers queue PrintTask objects through sendRequest or send. handleSend takes them from
 * the front of taskQueue and writes them with writeTask. When a reply is wanted, it passes them to
 * retryTasks, which keeps posting MSG_READ messages that carry the awaited list until handleRead
 * accepts a reply or the timeout passes. Each scheduling step first clears the handler's pending
 * messages, so only one step is queued at a time. connect picks the PrinterProtocol from the
 * device model name and starts the loop.
 */
package app.ble.gatt;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.ble.link.Command;
import app.ble.link.ConnectionManager;
import app.callback.ResultCallback;
import app.command.CommandRequest;
import app.printer.MainThread;
import app.printer.HexDesCipher;
import app.printer.StringUtil;
import app.printer.label.F2Commands;
import app.printer.label.L12Commands;
import app.printer.label.LabelCommands;
import app.printer.label.Y12Commands;
import app.printer.label.Y3Commands;
import app.printer.label.YP11Commands;
import app.printer.mini.P11Commands;
import app.printer.model.DeviceInfo;
import app.printer.model.PrintConfig;
import app.printer.model.PrintTask;
import app.printer.portable.A80Commands;
import app.printer.portable.P44Commands;
import app.printer.portable.RW401Commands;
import app.printer.portable.Y528Commands;
import app.printer.protocol.PrinterCommandBase;
import app.printer.protocol.PrinterProtocol;
import app.printer.receipt.LTK380Commands;
import app.printer.receipt.P80Commands;
import app.printer.tspl.AltPrinterCommands;
import app.printer.tspl.DensityCommands;
import app.printer.tspl.PrinterCommands;

import com.galnotra.base.utils.NativeUtil;
import com.galnotra.libnative.NativeManage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class PrinterBase extends BleCommandDevice {

    /**
     * Created lazily by postMessage and kept from then on; its looper backs handler.
     */
    private HandlerThread workerThread;
    /**
     * Null until the first postMessage; retryTasks and sendDelayed use it directly, so they depend
     * on the loop having been started.
     */
    protected Handler handler = null;
    /**
     * Name for the worker thread; postMessage fills in a built-in default if this is still null
     * when the thread is first made.
     */
    public String threadName;

    protected DeviceInfo connectInfo;
    /**
     * Pending tasks in send order: sendRequest appends, handleSend takes from the front, and
     * retryTasks may also pull a following PRINT_IMG task from the front.
     */
    protected List<PrintTask> taskQueue;

    /**
     * What codes for the worker handler; MSG_WRITE and MSG_READ are the ones that sendDelayed and
     * retryTasks post.
     */
    protected final int MSG_START = 100;
    protected final int MSG_WRITE = 101;
    protected final int MSG_READ = 102;
    protected final int MSG_WAIT = 103;
    protected final int MSG_TIMEOUT = 104;
    /**
     * Milliseconds between reply polls, and the delay before any non-write step posted by
     * sendDelayed.
     */
    int retryDelay;

    protected PrinterProtocol protocol;

    /**
     * Milliseconds that checkConnectable waits before posting the reconnect task.
     */
    protected int timeout;
    /**
     * getConnection casts this to ConnectionManager, and disconnect calls stopPrinting on it when
     * it is present.
     */
    protected PrintManager connection;

    /**
     * Starts with an empty queue, a 1000 ms reconnect delay and a 30 ms poll interval; no thread
     * exists until start or postMessage.
     */
    public PrinterBase() {
        this.taskQueue = new ArrayList();
        this.timeout = 1000;
        this.retryDelay = 30;
    }

    /**
     * connect calls this once the protocol is chosen.
     */
    public void start() {
        postMessage(MSG_START);
    }

    /**
     * Posts what as the only pending message, creating the worker thread and its WorkerHandler on
     * first use. Removing all callbacks first drops any earlier step, so two chains of loop
     * messages never run at once.
     */
    public void postMessage(int what) {
        if (this.handler == null) {
            if (this.threadName == null) {
                this.threadName = HexDesCipher.decryptToString("9a4e22316fae6ebb");
            }
            if (this.workerThread == null) {
                this.workerThread = new HandlerThread(this.threadName);
                this.workerThread.start();
            }
            this.handler = new WorkerHandler(this, this.workerThread.getLooper());
        }
        this.handler.removeCallbacksAndMessages(null);
        this.handler.sendEmptyMessage(what);
    }

    public void onHandleMessage(Message message) {
    }

    /**
     * Image payloads (any type containing PRINT_IMG) are returned unchanged; every other non-null
     * payload goes through NativeManage.b, and null stays null.
     */
    public byte[] encodeData(String type, byte[] data){
        if (type.contains("PRINT_IMG")) {
            return data;
        }
        if (data != null) {
            return NativeManage.b(data);
        }
        return data;
    }

    /**
     * One read step. The start time of the wait is rebuilt from arg1 and arg2, and the first task
     * in the list is the one a reply settles.
     */
    public void handleRead(Message message) {
        if (!isConnected()) {
            disconnect("read() SDK查询连接状态异常， 主动调用disconnect_SDK()");
            return;
        }

        byte[] bytes = readAvailable(); // 读数据

        // No list attached: this is an idle poll, so unsolicited bytes are forwarded as system
        // data and the loop goes back to writing.
        if (message.obj == null) {
            if (bytes != null && bytes.length > 0) {
                sendSystemCommand(bytes);
            }
            sendDelayed(MSG_WRITE);
            return;
        }

        List<PrintTask> list = (List) message.obj;

        // Silence keeps waiting on the original clock: arg1 12345 and arg2 6789 give 123456789, so
        // the timeout counts from the first write.
        if (bytes == null || bytes.length == 0) {
            retryTasks(list, message.arg1 * 10000L + message.arg2);
            return;
        }

        boolean stillWaiting = false;
        // Without a protocol every reply is classed OTHER, so it is never treated as SYSTEM or
        // ERROR.
        String key = protocol != null ? PrinterProtocol.responseType(bytes) : "OTHER";
        // A SYSTEM reply belongs to no task; it is forwarded and the wait starts over with a fresh
        // clock.
        if (key.equals("SYSTEM")) {
            sendSystemCommand(bytes);
            retryTasks(list, 0);
            return;
        } else if (list.get(0).type.equals("PRINT_IMG") && !key.equals("ERROR")) {
            boolean isOk = false;
            switch (bytes.length) {
                // A one-byte reply counts as acknowledged only when it is 0xAA.
                case 1:
                    if (bytes[0] == (byte) 0xAA) {
                        isOk = true;
                    }
                    stillWaiting = !isOk;
                    break;
                // A three-byte reply counts as acknowledged when its first or last byte is 0xAA.
                case 3:
                    if (bytes[0] == (byte) 0xAA || bytes[2] == (byte) 0xAA) {
                        isOk = true;
                    }
                    stillWaiting = !isOk;
                    break;
                // Any other length counts as acknowledged when it is a two-byte reply starting
                // with 0xFE, or when the ASCII text OK appears anywhere in it. For example, {0x31,
                // 'O', 'K'} sets hasOkText and ends the wait.
                default:
                    boolean hasOkText = false;
                    boolean isFeReply = false;
                    if (bytes.length == 2 && bytes[0] == (byte) 0xFE) {
                        isFeReply = true;
                    }
                    isOk = isFeReply || hasOkText;
                    if(!isOk) {
                        for (int i = 0; i < bytes.length - 1; i++) {
                            if (bytes[i] == 'O' && bytes[i + 1] == 'K') {
                                hasOkText = true;
                                break;
                            }
                        }
                    }
                    stillWaiting = !isFeReply && !hasOkText;
                    break;
            }
        }

        // Bytes that are not an acknowledgment are forwarded as system data, and polling continues
        // on the original clock.
        if (stillWaiting) {
            sendSystemCommand(bytes);
            retryTasks(list, message.arg1 * 10000L + message.arg2);
        } else {
            // The oldest awaited task is settled with the raw reply stored in its data.
            PrintTask remove = list.remove(0);
            remove.data = bytes;
            if (key.equals("ERROR")) {
                failCommand(remove);
            } else {
                succeedCommand(remove);
            }
            // An empty list sends the loop back to writing; any remaining pipelined images are
            // awaited with a fresh clock.
            if (list.size() == 0) {
                sendDelayed(MSG_WRITE);
            } else {
                retryTasks(list, 0);
            }
        }
    }

    /**
     * Callers treat null and an empty array alike as nothing to read.
     */
    public abstract byte[] readAvailable(); // 读数据

    public void onConnected() {
    }

    /**
     * Schedules the next read of the awaited list unless the first task has run out of time. The
     * limit is the first task's callback timeout, or PrintConfig.defaultTimeout when it has no
     * callback, or 3000 ms if getTimeout throws. A startTime of 0 means counting starts now. When
     * the first task times out, it is reported through timeoutCommand and the loop returns to
     * writing.
     */
    public void retryTasks(List<PrintTask> list, long startTime) {
        this.handler.removeCallbacksAndMessages(null);
        PrintTask first = list.get(0);
        int i = 3000;
        try {
            ResultCallback callback = first.callback;
            i = callback == null ? PrintConfig.defaultTimeout : callback.getTimeout();
        } catch (Exception unused) {
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (startTime == 0) {
            startTime = currentTimeMillis;
        }
        if (currentTimeMillis - startTime < i) {
            // While still in time, an awaited PRINT_IMG pulls the next queued PRINT_IMG, writes it
            // and adds it to the list, so image chunks stream out without waiting for each
            // acknowledgment.
            if (first.type.equals("PRINT_IMG") && this.taskQueue.size() > 0 && this.taskQueue.get(0).type.equals("PRINT_IMG")) {
                PrintTask remove = this.taskQueue.remove(0);
                writeTask(remove);
                list.add(remove);
            }
            Message message = this.handler.obtainMessage();
            message.obj = list;
            // The long start time is split across two int arguments: 123456789 gives arg1 12345
            // and arg2 6789, which handleRead recombines as arg1 * 10000 + arg2.
            message.arg1 = (int) (startTime / 10000);
            message.arg2 = (int) (startTime % 10000);
            message.what = MSG_READ;
            this.handler.sendMessageDelayed(message, this.retryDelay);
            return;
        }
        timeoutCommand(first);
        sendDelayed(MSG_WRITE);
    }

    /**
     * Write step. A lost connection leads to disconnect, and an empty queue becomes an idle read
     * poll.
     */
    public void handleSend(Message msg) {
        if (!isConnected()) {
            disconnect("sendTask() SDK查询连接状态异常， 主动调用disconnect_SDK()");
        } else if (this.taskQueue.isEmpty()) {
            sendDelayed(MSG_READ);
        } else {
            // Pending input is forwarded first and the write is retried after 150 ms, so a task is
            // written only when the line is quiet.
            byte[] bytes = readAvailable();
            if (bytes == null || bytes.length <= 0) {
                PrintTask task = this.taskQueue.remove(0);
                if (writeTask(task)) {
                    // A task that wants a reply, through waitResponse or a callback, enters
                    // retryTasks with a fresh clock; any other task moves the loop on to an idle
                    // read.
                    if (task.waitResponse || task.callback != null) {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(task);
                        retryTasks(arrayList, 0);
                    } else {
                        sendDelayed(MSG_READ);
                    }
                } else {
                    disconnect("sendTask() SDK写入数据异常， 主动调用disconnect_SDK()");
                }
            } else {
                sendSystemCommand(bytes);
                this.handler.sendEmptyMessageDelayed(MSG_WRITE, 150);
            }
        }
    }

    /**
     * Replaces any pending step with type: a write follows after 10 ms, while a read or any other
     * code follows after retryDelay.
     */
    public void sendDelayed(int type) {
        this.handler.removeCallbacksAndMessages(null);
        int i;
        if (type == MSG_WRITE) {
            i = 10;
        } else {
            i = this.retryDelay;
        }
        this.handler.sendEmptyMessageDelayed(type, i);
    }

    /**
     * Sends one task's bytes; a false result makes handleSend disconnect.
     */
    public abstract boolean writeTask(CommandRequest task);

    @Override
    public void disconnect(String reason) {
        if (connected) {
            connected = false;
            notifyDisconnected();
        }
        clearQueue();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.connection != null) {
            this.connection.stopPrinting();
        }
    }

    @Override
    public void sendRequest(byte[] data, String command, String name, boolean waitResponse, ResultCallback callback) {
        PrintTask task = new PrintTask(command, name, waitResponse, data, callback);
        if (data == null || data.length == 0) {
            notifyResult(task,-1,"data == null");
        } else {
            this.taskQueue.add(task);
        }
    }

    /**
     * Returns null when no protocol is set. A colorMode above 1 yields 2 bits per pixel, packed
     * four pixels to a byte; other modes defer to protocol.imageData with imageMode.
     */
    public byte[] rasterize(Bitmap bitmap, int colorMode, int imageMode) {
        PrinterProtocol protocol = this.protocol;
        if (protocol == null) {
            return null;
        }
        if (colorMode > 1) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // Rows are padded to a multiple of 4 pixels, so width 10 becomes 12; the padding
            // pixels stay at level 0.
            int paddedWidth = width % 4 > 0 ? (width + 4) - (width % 4) : width;
            byte[] bytes = new byte[(height * paddedWidth)];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < paddedWidth; col++) {
                    if (col < width) {
                        int pixel = bitmap.getPixel(col, row);
                        int red = Color.red(pixel);
                        int green = Color.green(pixel);
                        int blue = Color.blue(pixel);
                        int avg = (red + green + blue) / 3;
                        // The tested channel is green for mode 3, red for mode 2 and blue for
                        // higher modes, though the variable keeps the name red.
                        if (colorMode == 3) {
                            red = green;
                        } else if (colorMode != 2) {
                            red = blue;
                        }
                        // Level 3 when the channel is below 160, level 0 when it is 255 or the
                        // gray average is 210 or more, otherwise level 1. For example, pixel (200,
                        // 180, 170) in mode 2 has channel 200 and average 183, so it gets level 1.
                        if (red < 160) {
                            bytes[(row * paddedWidth) + col] = 3;
                        } else if (red >= 255 || avg >= 210) {
                            bytes[(row * paddedWidth) + col] = 0;
                        } else {
                            bytes[(row * paddedWidth) + col] = 1;
                        }
                    }
                }
            }
            // four 2-bit pixels are packed into one byte
            int packedWidth = paddedWidth / 4;
            byte[] bytes2 = new byte[(packedWidth * height)];
            for (int row = 0; row < height; row++) {
                int col = 0;
                while (col < packedWidth) {
                    // The leftmost pixel lands in the top two bits: levels 3, 1, 0, 3 pack to 0xC0
                    // + 0x10 + 0x00 + 0x03 = 0xD3.
                    bytes2[(row * packedWidth) + col] = (byte) ((byte) (bytes[(row * paddedWidth) + (col * 4)] << 6 & 0xc0)
                            + (byte) (bytes[(row * paddedWidth) + (col * 4) + 1] << 4 & 0x30)
                            + (byte) (bytes[(row * paddedWidth) + (col * 4) + 2] << 2 & 0xc)
                            + (byte) (bytes[(row * paddedWidth) + (col * 4) + 3] & 3));
                    col++;
                }
            }
            return bytes2;
        }
        return protocol.imageData(imageMode, bitmap);
    }

    public void clearQueue() {
        this.taskQueue.clear();
    }

    /**
     * Returns early when checkConnectable reports a problem or a pending reconnect. Otherwise it
     * resets the connection manager, stores deviceInfo (filling an empty model from the name),
     * picks the command set from the model prefix and starts the worker loop.
     */
    public void connect(DeviceInfo deviceInfo) {
        if (checkConnectable(deviceInfo)) {
            return;
        }

        getConnection().reset();
        this.connectInfo = deviceInfo;
        if (StringUtil.isEmpty(this.connectInfo.model)) {
            this.connectInfo.model = this.connectInfo.name;
        }
        PrinterCommandBase printerCommandBase;
        String name = this.connectInfo.model;
        // Prefixes are tested top to bottom and the first match wins, so F2_Pro_ must stay before
        // F2_: F2_Pro_X gets L12Commands with the FD code type, not F2Commands. Unmatched and null
        // models both fall back to LabelCommands with the Compress_LIHU code type.
        if (name != null) {
            if (name.startsWith("RW401AP") || name.startsWith("ITPP941AP") || name.startsWith("Y486AP")) {
                printerCommandBase = new RW401Commands();
            } else if (name.startsWith("P44S")) {
                printerCommandBase = new P44Commands();
            } else if (name.startsWith("L12_") || name.startsWith("IJOY PRINTER")) {
                printerCommandBase = new L12Commands();
            } else if (name.startsWith("F2_Pro_") || name.startsWith("iShip") || name.startsWith("FlashToy") || name.startsWith("mysave")) {
                printerCommandBase = new L12Commands(1, NativeManage.CODE_TYPE_F2Function_FD);
            } else if (name.startsWith("F2_")) {
                printerCommandBase = new F2Commands();
            } else if (name.startsWith("Q1A_")) {
                printerCommandBase = new LabelCommands("129ef4cc2cda1c46");
            } else if (name.startsWith("Y2C_")) {
                printerCommandBase = new LabelCommands("6fc9ebf1e4c2747a");
            } else if (name.startsWith("Y12")) {
                printerCommandBase = new Y12Commands();
            } else if (name.startsWith("P80")) {
                printerCommandBase = new P80Commands();
            } else if (name.startsWith("LTK-380")) {
                printerCommandBase = new LTK380Commands();
            } else if (name.startsWith("YP11")) {
                printerCommandBase = new YP11Commands();
            } else if (name.startsWith("ZP201") || name.startsWith("PPL3H") || name.startsWith("Y2_") || name.startsWith("ZP202_")) {
                printerCommandBase = new LabelCommands(2, NativeManage.CODE_TYPE_Compress_ESC);
            } else if (name.startsWith("Y3_") || name.startsWith("ZP301_")) {
                printerCommandBase = new Y3Commands();
            } else if (name.startsWith("A80") || name.startsWith("Fichero") || name.startsWith("C80") || name.startsWith("T80") || name.startsWith("D810_") || name.startsWith("ITP04") || name.startsWith("PPG_P91") || name.startsWith("Y8Pro")) {
                printerCommandBase = new A80Commands();
            } else if (name.startsWith("P11_")) {
                printerCommandBase = new P11Commands();
            } else if (name.startsWith("Y528BT")) {
                printerCommandBase = new Y528Commands();
            } else if (name.startsWith("A50_")) {
                printerCommandBase = new LabelCommands(2, NativeManage.CODE_TYPE_Compress_ESC);
            } else if (name.startsWith("L50_") || name.startsWith("D2_")) {
                printerCommandBase = new LabelCommands(2, NativeManage.CODE_TYPE_Compress_LIHU);
            } else if (name.startsWith("Kodak Label_") || name.startsWith("D1_") || name.startsWith("Y50") || name.startsWith("L13")) {
                printerCommandBase = new LabelCommands();
            } else if (name.startsWith("ITPP130B") || name.startsWith("Label Printer") || name.startsWith("Y468") || name.startsWith("Y428BT") || name.startsWith("RH-40BT") || name.startsWith("Y810BT") || name.startsWith("Y811BT") || name.startsWith("Y812BT") || name.startsWith("Y813BT") || name.startsWith("PR40") || name.startsWith("A318BT") || name.startsWith("Y318BT") || name.startsWith("Q318ABT") || name.startsWith("QR380A") || name.startsWith("QR-380A") || name.startsWith("QR-386A")) {
                printerCommandBase = new PrinterCommands();
            } else if (name.startsWith("YP30")) {
                printerCommandBase = new DensityCommands();
            } else if (name.startsWith("Y486BT")) {
                printerCommandBase = new AltPrinterCommands();
            } else {
                printerCommandBase = new LabelCommands(2, NativeManage.CODE_TYPE_Compress_LIHU);
            }
        } else {
            printerCommandBase = new LabelCommands(2, NativeManage.CODE_TYPE_Compress_LIHU);
        }
        this.protocol = printerCommandBase;
        start();
    }

    public void onConnectionChanged(boolean connected) {
    }

    /**
     * Returns true when connect must stop. An existing connection is dropped, and an InvokeTask
     * for deviceInfo is posted to the main thread after timeout ms. Otherwise the checks run in
     * order and the first failure goes to notifyConnectFailed: null device, empty name, a name
     * that NativeUtil.test3 rejects, an address without info, then neither address nor device.
     */
    public boolean checkConnectable(DeviceInfo deviceInfo) {
        if (connected) {
            disconnect("connectBefore 正在创建新的链接，SDK主动调用disconnect_SDK()");
            MainThread.getInstance().handler.postDelayed(new InvokeTask(this, deviceInfo), this.timeout);
            return true;
        } else if (deviceInfo == null) {
            notifyConnectFailed("device null");
            return true;
        } else if (StringUtil.isEmpty(deviceInfo.name)) {
            notifyConnectFailed("device name error!");
            return true;
        }
        PrinterSingleton.getInstance();
        if (!NativeUtil.test3(0, deviceInfo.name)) {
            notifyConnectFailed("checkBTName failed! The SDK does not support this device!");
            return true;
        } else if (deviceInfo.address != null && StringUtil.isEmpty(deviceInfo.info)) {
            notifyConnectFailed("device info error!");
            return true;
        } else if (deviceInfo.address == null && deviceInfo.device == null) {
            notifyConnectFailed("device null!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a raw reply into display text for cmd. A missing protocol, or a null or empty reply,
     * gives null. SYSTEM replies and BT_VERSION come back as hex text from StringUtil.toHex. An
     * empty cmd, or a key without its own case, is decoded as GB2312, giving an empty string if
     * that charset is unavailable.
     */
    public String parseResponse(String cmd, byte[] result) {
        PrinterProtocol protocol = this.protocol;
        String hex = null;
        if (protocol == null) {
            return null;
        }
        if (result != null && result.length != 0) {
            if (!"SYSTEM".equals(PrinterProtocol.responseType(result))) {
                if (StringUtil.isEmpty(cmd)) {
                    try {
                        return new String(result, "gb2312");
                    } catch (UnsupportedEncodingException unused) {
                        return "";
                    }
                }
                int i = -1;
                switch (cmd) {
                    case "BATTERVOL":
                        // Battery level is the second byte read as signed, so {0x00, 0x55} gives
                        // 85%.
                        return String.valueOf(result[1]) + "%";
                    case "BT_MAC":
                        return StringUtil.toHex(result, "", ":");
                    case "BT_VERSION":
                        break;
                    case "DENSITY":
                    case "LID":
                        try {
                            // The first byte read unsigned, so 0xC8 gives 200.
                            return String.valueOf(result[0] & 255);
                        } catch (Exception unused) {
                            return "未知";
                        }
                    case "SHUT_TIME":
                        try {
                            // Minutes as a big-endian pair: {1, 44} gives 256 + 44 = 300. The high
                            // byte is signed, and a single byte is used as is.
                            int i3 = result[0];
                            return (result.length >= 2 ? (i3 * 256) + (result[1] & 255) : i3) + " 分钟";
                        } catch (Exception unused) {
                            return "未知";
                        }
                    case "STATUS":
                        // Codes in priority order: 0 for a zero byte, then bit 1 gives -2, bit 2
                        // gives -3, bit 3 gives -4 and bit 4 gives -5. If none of those bits is
                        // set, a set bit 0 leaves -1 and a clear one gives -99. So 0x06 gives -2,
                        // 0x01 gives -1 and 0x20 gives -99; a reply longer than two bytes is -99.
                        if (result.length != 0 && result.length <= 2) {
                            byte status = result[0];
                            if (status == 0) {
                                i = 0;
                            } else if ((status & 2) == 2) {
                                i = -2;
                            } else if ((status & 4) == 4) {
                                i = -3;
                            } else if ((status & 8) == 8) {
                                i = -4;
                            } else if ((status & 0x10) == 16) {
                                i = -5;
                            } else if ((status & 1) != 1) {
                                i = -99;
                            }
                        } else {
                            i = -99;
                        }
                        return String.valueOf(i);
                    case "WIFI_MAC":
                    default:
                        try {
                            return new String(result, "gb2312");
                        } catch (UnsupportedEncodingException unused) {
                            return "";
                        }
                }
            }
            hex = StringUtil.toHex(result, "0X", " ");
        }
        return hex;
    }

    /**
     * With no protocol, the callback gets onImageReady with null data at once.
     */
    public void query(String cmd, int operation, byte[] data, int sendCount, int timeout, ResultCallback resultCallback) {
        PrinterProtocol protocol = this.protocol;
        if (protocol == null) {
            resultCallback.onImageReady(cmd, operation, null);
        } else {
            protocol.query(cmd, operation, data, sendCount, timeout, resultCallback);
        }
    }

    /**
     * Maps a command key to protocol bytes. Keys that take a parameter cast obj to Integer, Float
     * or int[] as the protocol method needs. A wrong type, a null protocol or any other exception
     * yields null, as does an empty or unknown key. OTA keys pass obj through as a ready byte
     * array.
     */
    public byte[] buildCommand(String cmd, Object obj) {
        if (StringUtil.isEmpty(cmd)) {
            return null;
        }
        try {
            switch (cmd) {
                case "OPEN":
                    return this.protocol.openCmd();
                case "CLOSE":
                    return this.protocol.closeCmd();
                case "ENABLE":
                    return this.protocol.enableCmd();
                case "DISENABLE":
                    return this.protocol.disableCmd();
                case "BACKOFF":
                    return this.protocol.backoffCmd();
                case "WAKEUP":
                    return this.protocol.wakeupCmd();
                case "ENABLE_RB":
                    return this.protocol.enableRbCmd();
                case "DISENABLE_RB":
                    return this.protocol.disableRbCmd();
                case "SELFTEST":
                    return this.protocol.selfTestCmd();
                case "FORWARD":
                    return this.protocol.forwardCmd();
                case "FIXED POINT":
                    return this.protocol.fixedPointCmd();
                case "CLS":
                    return this.protocol.clsCmd();
                case "SET_DENSITY":
                    return this.protocol.setDensityCmd((Integer) obj);
                case "SET_SPEED":
                    return this.protocol.setSpeedCmd((Float) obj);
                case "SET_SHUT_TIME":
                    return this.protocol.setShutTimeCmd(((Integer) obj));
                case "GET_PAPER_TYPE":
                    return this.protocol.getPaperTypeCmd();
                case "SET_PAPER_TYPE":
                    return this.protocol.setPaperTypeCmd((Integer) obj);
                case "COUTINUE_FLAG":
                    return this.protocol.continueFlagCmd();
                case "PAGE_NUM":
                    return this.protocol.pageNumCmd((Integer) obj);
                case "LINE_DOTS":
                    return this.protocol.lineDotsCmd((Integer) obj);
                case "SN":
                    return this.protocol.snCmd();
                case "NAME":
                    return this.protocol.nameCmd();
                case "WIFI_MAC":
                    return this.protocol.wifiMacCmd();
                case "WIFI_IP":
                    return this.protocol.wifiIpCmd();
                case "WIFI_SSID":
                    return this.protocol.wifiSsidCmd();
                case "BT_MAC":
                    return this.protocol.btMacCmd();
                case "VERSION":
                    return this.protocol.versionCmd();
                case "BT_VERSION":
                    return this.protocol.btVersionCmd();
                case "BT_NAME":
                    return this.protocol.btNameCmd();
                case "DENSITY":
                    return this.protocol.densityCmd();
                case "SPEED":
                    return this.protocol.speedCmd();
                case "BATTERVOL":
                    return this.protocol.batteryVolCmd();
                case "SHUT_TIME":
                    return this.protocol.shutTimeCmd();
                case "STATUS":
                    return this.protocol.statusCmd();
                case "MILEAGE":
                    return this.protocol.mileageCmd();
                case "PAPER":
                    return this.protocol.paperCmd();
                case "LID":
                    return this.protocol.lidCmd();
                case "SET_PAPER_SIZE":
                    return this.protocol.setPaperSizeCmd((int[]) obj);
                case "INFO":
                    return this.protocol.infoCmd();
                case "RFID":
                    return this.protocol.rfidCmd();
                case "CALIBRATION":
                    return this.protocol.calibrationCmd();
                case "UPDATE_OTA_YXWL_1_AT32":
                case "UPDATE_OTA_YXWL_1_YC3121":
                case "UPDATE_OTA_YXWL_2":
                case "UPDATE_OTA_YXWL_MS100":
                    return obj != null ? (byte[]) obj : null;
            }
        } catch (Exception unused) {
        }
        return null;
    }

    /**
     * Queues a command by its key; it waits for a reply only when asked to.
     */
    public void send(Command command, boolean waitResponse) {
        // A key that builds no bytes is reported as failed by sendRequest rather than queued.
        sendRequest(buildCommandFrom(command), command.key, null, waitResponse, null);
    }

    /**
     * A null task yields null bytes.
     */
    public byte[] buildCommandFrom(Command task) {
        if (task == null) {
            return null;
        }
        return buildCommand(task.key, task.value);
    }

    /**
     * Returns the PrintManager cast to ConnectionManager, or null when none is set.
     */
    public ConnectionManager getConnection() {
        PrintManager printManager = this.connection;
        if (printManager == null) {
            return  null;
        }
        return (ConnectionManager) printManager;
    }
}
