// Stand-in for the SDK's firmware update (OTA) over the Bluetooth socket: this app offers no OTA, so it
// reports that to the command's callback and keeps the link.
package app.ble.gatt;

import app.command.CommandRequest;
import app.model.Result;
import app.printer.MainThread;

public final class OtaTask {
    public CommandRequest owner;

    public boolean execute(BluetoothConnection connection, CommandRequest request) {
        owner = request;
        Result result = new Result();
        result.setCode(-1);
        result.setMessage("OTA is not supported");
        result.setCommand(request.command);
        MainThread.getInstance().handler.post(new CallbackRunnable(this, result));
        return true;
    }
}
