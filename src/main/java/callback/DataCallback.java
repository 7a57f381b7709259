/*
 * One-method callback; cmd tells which query produced the data bytes.
 */
package callback;

/**
 * Receives a data reply from the printer: the query's command and the reply's bytes.
 */
public interface DataCallback {
    void onData(int cmd, byte[] data);
}
