package app.logging;

import android.util.Log;

public class Logger2 {
    private final String tag;
    private final String prefix;

    public Logger2(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
