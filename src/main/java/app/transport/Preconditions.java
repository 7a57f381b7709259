/*
 * Static guard for code that has to run off the main thread.
 */
package app.transport;

import android.os.Looper;

final class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws when called on the main thread: writers are built and serialized off it.
     */
    static void checkNotMainThread() {
        // myLooper() is null on a thread that has no Looper, which never equals the main looper,
        // so such threads pass.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }
}
