/*
 * Stand-in for the HMS framework's Logger, which no registry here serves: logs through Android's
 * log.
 */
package com.huawei.hms.framework.common;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
