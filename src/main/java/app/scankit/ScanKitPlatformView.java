/*
 * Holds only the id and the shared array, and looks the scan view up again on every call instead
 * of keeping a reference.
 */
package app.scankit;

import android.util.LongSparseArray;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

/** The platform view of one scan view: it looks the view up by id in the factory's array. */
public class ScanKitPlatformView implements PlatformView {
  private final int id;
  private final LongSparseArray<ScanKitView> views;

  public ScanKitPlatformView(int id, LongSparseArray<ScanKitView> views) {
    this.id = id;
    this.views = views;
  }

  @Override
  public View getView() {
    // Once dispose has removed the entry, get returns null, so a getView call after dispose throws
    // NullPointerException.
    return views.get(id).getView();
  }

  @Override
  public void dispose() {
    ScanKitView view = views.get(id);
    // The entry is removed before the view is disposed, and a missing entry is skipped, so a
    // second dispose does nothing.
    views.remove(id);
    if (view != null) {
      view.dispose();
    }
  }
}
