package support;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

/** Attached by MainActivity; nothing in the tree says what it serves, so it registers no channel. */
public class SupportPlugin {
    public void attach(Activity activity, FlutterEngine flutterEngine) {
    }
}
