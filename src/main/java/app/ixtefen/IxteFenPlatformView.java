package app.ixtefen;

import android.util.LongSparseArray;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

/** The platform view of one scan view: it looks the view up by id in the factory's array. */
public class IxteFenPlatformView implements PlatformView {
  private final int id;
  private final LongSparseArray<IxteFenView> views;

  public IxteFenPlatformView(int id, LongSparseArray<IxteFenView> views) {
    this.id = id;
    this.views = views;
  }

  @Override
  public View getView() {
    return views.get(id).getView();
  }

  @Override
  public void dispose() {
    IxteFenView view = views.get(id);
    views.remove(id);
    if (view != null) {
      view.dispose();
    }
  }
}
