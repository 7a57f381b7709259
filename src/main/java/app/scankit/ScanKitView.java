/*
 * Each instance owns a MethodChannel, a CameraScanner and a lifecycle observer, all created in the
 * constructor. The observer joins the activity's lifecycle there and leaves it only in dispose, so
 * a view that is never disposed stays registered and keeps receiving events.
 */
package app.scankit;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import app.plugin.activity.ActivityBinding;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import scanner.CameraScanner;

/**
 * A scan view: it shows the camera scanner, runs it while the activity is resumed, and sends each
 * barcode read to Dart as ScanResult.toMap(), on the main thread, on channel "ScanKitView_<id>".
 */
public class ScanKitView {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final MethodChannel channel;
  private final CameraScanner scanner;
  private final Lifecycle lifecycle;
  private final LifecycleEventObserver observer;

  public ScanKitView(int id, BinaryMessenger messenger, Map args, ActivityBinding binding) {
    channel = new MethodChannel(messenger, "ScanKitView_" + id);
    scanner = new CameraScanner(binding.getActivity(), args);
    // The result is posted to mainHandler so invokeMethod runs on the main thread, as
    // MethodChannel requires, whatever thread the scanner calls back on.
    scanner.setOnResultCallback((originalValue, scanType) -> mainHandler.post(() ->
        channel.invokeMethod("onScanResult", new ScanResult(originalValue, scanType).toMap())));
    observer = (source, event) -> {
      // Only resume, pause and destroy reach the scanner; every other lifecycle event is ignored.
      if (event == Lifecycle.Event.ON_RESUME) {
        scanner.onResume();
      } else if (event == Lifecycle.Event.ON_PAUSE) {
        scanner.onPause();
      } else if (event == Lifecycle.Event.ON_DESTROY) {
        scanner.onDestroy();
      }
    };
    // The cast throws ClassCastException if the binding's lifecycle object is not an androidx
    // Lifecycle.
    lifecycle = (Lifecycle) binding.getLifecycle();
    lifecycle.addObserver(observer);
  }

  View getView() {
    return scanner.getView();
  }

  void dispose() {
    lifecycle.removeObserver(observer);
    // onDestroy is called directly, so if the activity was already destroyed while the observer
    // was registered, the scanner receives onDestroy twice.
    scanner.onDestroy();
  }
}
