package printing;

import android.util.LongSparseArray;

import app.scankit.ScanKitViewFactory;
import io.flutter.embedding.engine.FlutterEngine;

/** Registers the barcode-scan view, which the Dart side creates by VIEW_TYPE. */
public class ScanKitView {
    public static final String VIEW_TYPE = "ScanKitView";

    public void register(FlutterEngine flutterEngine) {
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(VIEW_TYPE,
                new ScanKitViewFactory(new LongSparseArray<>(), flutterEngine.getDartExecutor().getBinaryMessenger(),
                        flutterEngine));
    }
}
