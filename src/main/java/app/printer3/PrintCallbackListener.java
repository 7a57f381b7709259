/*
 * Passes the D82 helper's print callbacks to the plugin: each command is sent to the printer
 * socket, and an interrupt answers the pending call with -1.
 */
package app.printer3;

import com.yk.helper.D82Helper;

class PrintCallbackListener implements D82Helper.ICallbackCommandListener {
    private final YkD82PrinterPlugin plugin;

    PrintCallbackListener(YkD82PrinterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onCallbackCommand(byte[] data) {
        plugin.sendCommand(data);
    }

    @Override
    public void onPrintInterrupt(int status) {
        plugin.replyResult(-1);
    }
}
