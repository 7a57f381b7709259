/*
 * Runs a device-name check and turns command outcomes into Result objects that are posted to the
 * main-thread handler. requestDevName starts the check with the counter at 1 and a VerifyCallback,
 * and checkDevName resends the same init command until the counter reaches 5, when it logs and
 * disconnects instead. Every result method follows one pattern: it skips when the task neither
 * notifies nor has a callback, and otherwise fills a Result and hands it to a CallbackDispatcher.
 */
package app.ble.gatt;

import app.callback.ResultCallback;
import app.command.CommandRequest;
import app.model.Result;
import app.printer.MainThread;

public abstract class BleCommandDevice extends DeviceBase {
    int devCheckCount = 0;
    public ResultCallback listener;

    /**
     * Each call bumps the shared counter, which requestDevName set to 1, so retries send at 2, 3
     * and 4. The call that reaches 5 disconnects, which allows four requests in all.
     */
    public static void checkDevName(BleCommandDevice device, byte[] initCommand, NameHolder devInfo) {
        device.devCheckCount++;
        if (device.devCheckCount == 5) {
            String error = "check Dev info failed! The SDK does not support this device!";
            ((DevNameHolder)devInfo).owner.log(error);
            ((DevNameHolder)devInfo).owner.disconnectWithError("校验设备名称失败，SDK主动断开连接. msg :".concat(error));
        }
        else {
            device.sendRequest(initCommand, "Dev name", null, false, new VerifyCallback(device, initCommand, devInfo));
        }
    }

    public abstract void sendRequest(byte[] data, String command, String name, boolean notify, ResultCallback callback);

    public void requestDevName(byte[] initCommand) {
        // With no init command the check cannot run, so the link is dropped.
        if (initCommand == null) {
            disconnect();
        }
        else {
            DevNameHolder devInfo = new DevNameHolder(this);
            this.devCheckCount = 1;
            sendRequest(initCommand, "Dev name", null, false, new VerifyCallback(this, initCommand, devInfo));
        }
    }

    public void postResult(CommandRequest task, int code, String message) {
        // No one would receive this result, so nothing is posted.
        if (!task.notify && task.callback == null) {
            return;
        }
        Result result = new Result();
        result.setCode(code);
        result.setMessage(message);
        result.setName(task.name);
        result.setCommand(task.command);
        result.setData(task.data);
        // The dispatcher is given kind 2 here; notifyResult passes kind 1 for the same Result
        // shape.
        MainThread.getInstance().handler.post(new CallbackDispatcher(this, task.callback, task.notify, 2, result));
    }

    public void failCommand(CommandRequest task) {
        postResult(task, -1, "COMMAND_FAIL");
    }

    public void succeedCommand(CommandRequest task) {
        postResult(task, 1, "COMMAND_OK");

    }

    public void timeoutCommand(CommandRequest task) {
        // The payload is cleared so the timeout Result carries no data.
        task.data = null;
        postResult(task, -2, "read time out");
    }

    public void notifyResult(CommandRequest task, int code, String message) {
        if (!task.notify && task.callback == null) {
            return;
        }
        Result result = new Result();
        result.setCode(code);
        result.setMessage(message);
        result.setName(task.name);
        result.setCommand(task.command);
        result.data = task.data;
        MainThread.getInstance().handler.post(new CallbackDispatcher(this, task.callback, task.notify, 1, result));
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void sendSystemCommand(byte[] data) {
        // Notify is set and there is no callback, so postResult never skips this task; code 0
        // marks data that no command asked for.
        CommandRequest task = new CommandRequest("SYSTEM", null, true, data, null);
        postResult(task, 0, "COMMAND_SYSTEM");
    }
}
