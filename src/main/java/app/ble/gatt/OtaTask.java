/*
 * Writes a command's bytes to a Bluetooth socket with no framing and reports failures later,
 * through CallbackRunnable posted on the main handler.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

import app.command.CommandRequest;
import app.model.Result;
import app.printer.MainThread;

/**
 * <p>OTA 升级任务：指令的字节原样写入蓝牙 Socket。</p>
 */
public final class OtaTask {

    /** 所属指令 */
    public CommandRequest owner;

    /**
     * Writes the request's bytes to the connection's socket as they are. Without a socket, or when the
     * write fails, the failure goes to the request's callback on the main thread and false is returned.
     */
    public boolean execute(BluetoothConnection connection, CommandRequest request) {
        // owner must be set before any call to fail, because fail reads owner.command.
        owner = request;
        BluetoothSocket socket = connection.socket;
        if (socket == null) {
            return fail("socket == null");
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request.data);
            out.flush();
            // true means only that the write and flush finished, not that the printer answered.
            return true;
        } catch (IOException e) {
            return fail(e.getMessage());
        }
    }

    /**
     * Builds a Result with status -1, the message and the owner's command, posts it, and returns
     * false so callers can return that value directly.
     */
    private boolean fail(String message) {
        Result result = new Result();
        result.setCode(-1);
        result.setMessage(message);
        result.setCommand(owner.command);
        MainThread.getInstance().handler.post(new CallbackRunnable(this, result));
        return false;
    }
}
