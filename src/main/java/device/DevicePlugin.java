package device;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

/** The BrivoZo printer plug-in under the name MainActivity attaches it by. */
public class DevicePlugin extends brivozo.PrinterPlugin {
    public void attach(Context context, FlutterEngine flutterEngine) {
        onAttachedToEngine(context, flutterEngine);
    }
}
