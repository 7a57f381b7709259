/*
 * One-method callback that, despite its name, also receives ordinary text replies.
 */
package callback;

/**
 * Receives a text reply from the printer, such as its firmware version.
 */
public interface ErrorCallback {
    void onError(String message);
}
