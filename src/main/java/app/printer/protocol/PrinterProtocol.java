/*
 * Contract every command set implements: each command method returns that command's complete
 * bytes, imageData and query turn a bitmap into image frames in two steps, and the static
 * responseType classifies incoming bytes without needing an instance.
 */
package app.printer.protocol;

import android.graphics.Bitmap;

import app.callback.ResultCallback;

/**
 * A printer's command set: the bytes of each command, its image data, and how its replies read.
 */
public interface PrinterProtocol {
    /**
     * "ERROR" for a failure reply (0xFF and its code), "SYSTEM" for a notice the printer sends
     * framed like a command (PrinterCommandBase's header), "DATA" for any other reply.
     */
    static String responseType(byte[] data) {
        // Checked first; the length must be exactly 2, so 0xFF followed by more bytes falls
        // through to DATA, since it cannot match the header either.
        if (data != null && data.length == 2 && data[0] == (byte) 0xFF) {
            return "ERROR";
        }
        // Any reply of two or more bytes starting 1F 11 counts, whatever follows; null, empty and
        // one-byte input all end as DATA.
        if (data != null && data.length >= 2 && data[0] == PrinterCommandBase.HEADER[0]
                && data[1] == PrinterCommandBase.HEADER[1]) {
            return "SYSTEM";
        }
        return "DATA";
    }

    byte[] imageData(int threshold, Bitmap bitmap);

    /**
     * Reports through callback.onImageReady rather than a return value; PrinterCommandBase calls
     * it synchronously, exactly once.
     */
    void query(String key, int type, byte[] data, int width, int height, ResultCallback callback);

    byte[] initCommand();

    byte[] getInit();

    byte[] getHeader();

    byte[] getFooter();

    byte[] setSpeedCmd(float speed);

    byte[] setPaperSizeCmd(int[] size);

    byte[] setDensityCmd(int value);

    byte[] setShutTimeCmd(int value);

    byte[] setPaperTypeCmd(int value);

    byte[] pageNumCmd(int value);

    byte[] lineDotsCmd(int value);

    byte[] openCmd();

    byte[] closeCmd();

    byte[] enableCmd();

    byte[] disableCmd();

    byte[] backoffCmd();

    byte[] wakeupCmd();

    byte[] enableRbCmd();

    byte[] disableRbCmd();

    byte[] selfTestCmd();

    byte[] forwardCmd();

    byte[] fixedPointCmd();

    byte[] clsCmd();

    byte[] getPaperTypeCmd();

    byte[] continueFlagCmd();

    byte[] snCmd();

    byte[] nameCmd();

    byte[] wifiMacCmd();

    byte[] wifiIpCmd();

    byte[] wifiSsidCmd();

    byte[] btMacCmd();

    byte[] versionCmd();

    byte[] btVersionCmd();

    byte[] btNameCmd();

    byte[] densityCmd();

    byte[] speedCmd();

    byte[] batteryVolCmd();

    byte[] shutTimeCmd();

    byte[] statusCmd();

    byte[] mileageCmd();

    byte[] paperCmd();

    byte[] lidCmd();

    byte[] infoCmd();

    byte[] rfidCmd();

    byte[] calibrationCmd();
}
