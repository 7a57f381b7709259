/*
 * register accepts a Flutter engine but leaves it unchanged and adds no handlers.
 */
package channel;

import io.flutter.embedding.engine.FlutterEngine;

/** Registered by MainActivity; nothing in the tree says what it serves, so it registers no channel. */
public class ChannelPlugin {
    public void register(FlutterEngine flutterEngine) {
    }
}
