/*
 * Static holder filled by init. getContext and getInstance return the same Application, and both
 * return null until init has run.
 */
package app.context;

import android.app.Application;
import android.content.Context;

/**
 * The application the SDK works in. The key is the SDK's and is not read here.
 */
public class AppContextHolder {
    private static Application application;

    public static void init(Application app, String key) {
        application = app;
    }

    public static Context getContext() {
        return application;
    }

    public static Context getInstance() {
        return application;
    }
}
