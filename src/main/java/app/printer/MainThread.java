/*
 * Eager singleton holding one Handler bound to the main Looper; anything posted to it runs on the
 * UI thread in the order it was posted.
 */
package app.printer;

import android.os.Handler;
import android.os.Looper;

/**
 * The main thread's handler, where results and connection events are delivered.
 */
public class MainThread {
    private static final MainThread instance = new MainThread();

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static MainThread getInstance() {
        return instance;
    }
}
