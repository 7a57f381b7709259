/*
 * Plain holder whose fields are set by the constructor. Only data stays mutable after
 * construction. A null name and a null callback are both accepted, as TransportBase.sendData
 * passes.
 */
package app.command;

import app.callback.ResultCallback;

/**
 * One command for the printer: its tag (e.g. "PRINT_IMG", "SYSTEM"), a key or name, whether its
 * reply goes to the device listener, its bytes (the reply's once answered) and its callback.
 */
public class CommandRequest {
    public final String command;
    public final String name;
    public final boolean notify;
    public byte[] data;
    public final ResultCallback callback;

    public CommandRequest(String command, String name, boolean notify, byte[] data, ResultCallback callback) {
        this.command = command;
        this.name = name;
        this.notify = notify;
        this.data = data;
        this.callback = callback;
    }
}
