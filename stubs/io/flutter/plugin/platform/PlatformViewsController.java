// Stand-in for the Flutter embedding's PlatformViewsController (no registry serves Flutter): keeps the
// registered view factories and serves the Dart side's "flutter/platform_views" create and dispose calls.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final SparseArray<PlatformView> views = new SparseArray<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            int id = call.argument("id");
            if ("create".equals(call.method)) {
                PlatformViewFactory factory = factories.get(call.<String>argument("viewType"));
                if (factory == null) {
                    result.error("error", "Trying to create a platform view of unregistered type: "
                            + call.argument("viewType"), null);
                    return;
                }
                Object params = call.argument("params");
                if (params instanceof byte[]) {
                    params = factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap((byte[]) params));
                }
                // A second create with an id already in use overwrites the entry here without
                // disposing the old view, whereas Flutter's controller rejects it with an
                // exception.
                views.put(id, factory.create(context, id, params));
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                PlatformView view = views.get(id);
                views.remove(id);
                if (view != null) {
                    view.dispose();
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public PlatformView getPlatformViewById(int id) {
        return views.get(id);
    }
}
