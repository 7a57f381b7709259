/*
 * Flutter host activity that first runs the base engine setup and then registers the app's native
 * plugins on the engine one after another. Some plugins receive only the engine; others also
 * receive this activity.
 */
package com.renmedex.scanprint;

import channel.ChannelPlugin;
import core.CorePlugin;
import device.DevicePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import app.printer2.JxPrinterPlugin;
import app.printer.plugin.PrinterPlugin;
import printing.ScanKitView;
import app.printer3.YkD82PrinterPlugin;
import support.SupportPlugin;

public class MainActivity extends  FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Calling super first keeps the default engine configuration in place before the extra
        // plugins are added.
        super.configureFlutterEngine(flutterEngine);
        // Each plugin is a new instance and no reference to it is kept here.
        new CorePlugin().register(flutterEngine);
        new DevicePlugin().attach(this, flutterEngine);
        new ChannelPlugin().register(flutterEngine);
        new JxPrinterPlugin().setup(this, flutterEngine);
        new ScanKitView().register(flutterEngine);

        new YkD82PrinterPlugin().onAttachedToEngine(this, flutterEngine);

        new SupportPlugin().attach(this,flutterEngine);
        new PrinterPlugin().attachToEngine(this, flutterEngine);
    }
}
