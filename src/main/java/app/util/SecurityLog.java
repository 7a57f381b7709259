/*
 * Writes to the Android log under a tag built by prefixing a fixed string; info and error log
 * their message, while debug discards it.
 */
package app.util;

import android.util.Log;

public class SecurityLog {
    private static String buildTag(String tag) {
        return "SecurityComp10200303: " + tag;
    }

    public static void debug(String tag, String message) {

    }

    public static void info(String tag, String message) {
        Log.i(buildTag(tag), message);
    }

    public static void error(String tag, String message) {
        Log.e(buildTag(tag), message);
    }
}
