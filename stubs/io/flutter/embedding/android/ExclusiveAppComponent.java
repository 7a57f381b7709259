// Stand-in for the Flutter embedding's ExclusiveAppComponent (no registry serves Flutter).
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {
    void detachFromFlutterEngine();

    T getAppComponent();
}
