/*
 * type and waitResponse copy the command and notify values passed to CommandRequest, so each pair
 * always agrees, and neither can change after construction.
 */
package app.printer.model;

import app.callback.ResultCallback;
import app.command.CommandRequest;

/**
 * A command in the worker's queue: type is its command tag, waitResponse whether its reply goes
 * to the device listener.
 */
public class PrintTask extends CommandRequest {
    public final String type;
    public final boolean waitResponse;

    public PrintTask(String type, String name, boolean waitResponse, byte[] data, ResultCallback callback) {
        super(type, name, waitResponse, data, callback);
        this.type = type;
        this.waitResponse = waitResponse;
    }
}
