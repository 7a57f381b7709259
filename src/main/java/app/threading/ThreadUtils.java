/*
 * Hands every Runnable to one shared cached pool, which reuses idle threads and creates new ones
 * whenever all of them are busy.
 */
package app.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    // A pool, not one thread: a printer's read loop holds its worker for the whole connection.
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
