/*
 * Reads only the bytes already buffered on the input stream and writes each encoded task to the
 * output stream, reporting each write's result through notifyResult.
 */
package app.ble.gatt;

import app.ble.link.TransportBase;
import app.command.CommandRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamTransport extends TransportBase {
    public OutputStream out = null;
    public InputStream input = null;
    @Override
    public final byte[] readAvailable() {
        try {
            // available() keeps the read from blocking; nothing buffered, a read of no bytes or an
            // IOException all return null.
            int i = input.available();
            if (i > 0) {
                byte[] bf = new byte[i];
                if (input.read(bf) > 0) {
                    return bf;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    public boolean writeTask(CommandRequest task) {
        byte[] b = encodeData(task.command, task.data);
        int len = b.length;
        try {
            // Payloads over 6144 bytes go out in 6144-byte chunks, each flushed and followed by a
            // 10 ms pause. For example, 15000 bytes are written at offsets 0 and 6144, then the
            // last 2712 from 12288.
            while(len > 6 * 1024){
                out.write(b, b.length - len, 6 * 1024);
                out.flush();
                len -= 6 * 1024;
                Thread.sleep(10);
            }
            out.write(b, b.length - len, len);
            out.flush();

            notifyResult(task, 1, "OK");
            return true;
        } catch (Exception e) {
            // Any failure, including an interrupted pause, reports -1 with the exception message
            // and returns false, which makes handleSend disconnect.
            notifyResult(task, -1, e.getMessage());
        }
        return false;
    }
}
