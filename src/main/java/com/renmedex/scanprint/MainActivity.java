package com.renmedex.scanprint;

// Issue 6 restores: import channel.ChannelPlugin;
// Issue 6 restores: import core.CorePlugin;
// Issue 6 restores: import device.DevicePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

// Issue 4 restores: import app.printer2.JxPrinterPlugin;
// Issue 5 restores: import app.printer.plugin.PrinterPlugin;
// Issue 6 restores: import printing.ScanKitView;
import app.printer3.YkD82PrinterPlugin;
// Issue 6 restores: import support.SupportPlugin;

public class MainActivity extends  FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Issue 6 restores: new CorePlugin().register(flutterEngine);
        // Issue 6 restores: new DevicePlugin().attach(this, flutterEngine);
        // Issue 6 restores: new ChannelPlugin().register(flutterEngine);
        // Issue 4 restores: new JxPrinterPlugin().setup(this, flutterEngine);
        // Issue 6 restores: new ScanKitView().register(flutterEngine);

        new YkD82PrinterPlugin().onAttachedToEngine(this, flutterEngine);

        // Issue 6 restores: new SupportPlugin().attach(this,flutterEngine);
        // Issue 5 restores: new PrinterPlugin().attachToEngine(this, flutterEngine);
    }
}
