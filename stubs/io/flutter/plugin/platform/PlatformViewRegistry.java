// Stand-in for the Flutter embedding's PlatformViewRegistry (no registry serves Flutter).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
