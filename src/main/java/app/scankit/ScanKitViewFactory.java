/*
 * Registered with the standard message codec, so Dart creation parameters arrive decoded as Java
 * collections and a parameter map shows up here as a Map. The ScanKitView is built eagerly inside
 * create, which constructs its CameraScanner and attaches the lifecycle observer before Flutter
 * asks for the view. The returned platform view shares the same array, so removing an entry there
 * is how a view leaves it.
 */
package app.scankit;

import android.content.Context;
import android.util.LongSparseArray;

import app.plugin.activity.ActivityBinding;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Map;

/**
 * Builds scan views only from Map creation arguments. It records each view in the shared array
 * under its id, and ScanKitPlatformView is given that array and id.
 */
public class ScanKitViewFactory extends PlatformViewFactory {
  private final LongSparseArray<ScanKitView> views;
  private final ActivityBinding binding;
  private final BinaryMessenger messenger;

  public ScanKitViewFactory(LongSparseArray<ScanKitView> views, BinaryMessenger messenger, ActivityBinding binding) {
    super(StandardMessageCodec.INSTANCE);
    this.views = views;
    this.messenger = messenger;
    this.binding = binding;
  }

  @Override
  public PlatformView create(Context context, int id, Object args) {
    if (args instanceof Map) {
      ScanKitView view = new ScanKitView(id, this.messenger, (Map) args, this.binding);
      // put replaces any earlier view under the same id without disposing it.
      views.put(id, view);
      return new ScanKitPlatformView(id, views);
    }

    // Any non-Map or null arguments fail view creation.
    throw new RuntimeException("ScanKitViewFactory create args error!");
  }
}
