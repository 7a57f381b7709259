/*
 * PrinterCommandBase frames with a choice of marker length and row encoding; the no-argument form
 * keeps 1 and 0.
 */
package app.printer.label;

import app.printer.protocol.PrinterCommandBase;

import com.galnotra.libnative.NativeManage;

public class LabelCommands extends PrinterCommandBase {
    public LabelCommands() {
    }

    public LabelCommands(int markerLength, int codeType) {
        super(markerLength, codeType);
    }

    /**
     * A model's settings, kept hidden in the SDK; not read here.
     */
    public LabelCommands(String modelSettings) {
        // The string is ignored; every instance built this way uses marker length 2 and this fixed
        // encoding.
        this(2, NativeManage.CODE_TYPE_Compress_LIHU);
    }
}
