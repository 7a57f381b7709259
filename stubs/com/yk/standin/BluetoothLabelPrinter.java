// Stand-in for a YK Bluetooth label printer (a device, not to be had here), as the P81, P82, P83, P84,
// PB821, T81 and Cus helpers drive one: it answers each command frame written to it (YkDataPacketLib's
// layout) from its own state: its firmware version, its status (paper out, cover open) and its auto-off
// time, 30 minutes until one is set.
package com.yk.standin;

import com.yk.common.YkDataPacketLib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class BluetoothLabelPrinter {
    public static final String FIRMWARE_VERSION = "P2.1.0";
    public volatile boolean paperOut;
    public volatile boolean coverOpen;
    private int autoOffMinutes = 30;

    /** The frames that answer one written frame. */
    public synchronized List<byte[]> onWrite(byte[] frame) {
        ByteBuffer payload = ByteBuffer.wrap(frame, YkDataPacketLib.HEADER, frame.length - YkDataPacketLib.HEADER);
        switch (frame[2] & 0xFF) {
            case YkDataPacketLib.VERSION:
                return answer(YkDataPacketLib.R_VERSION, FIRMWARE_VERSION.getBytes(StandardCharsets.UTF_8));
            case YkDataPacketLib.STATUS:
                return answer(YkDataPacketLib.R_STATUS, new byte[]{(byte) ((paperOut ? 2 : 16) | (coverOpen ? 4 : 0))});
            case YkDataPacketLib.SET_AUTO_OFF:
                autoOffMinutes = payload.getShort() & 0xFFFF;
                // It answers with the time it now has, as when asked.
            case YkDataPacketLib.AUTO_OFF:
                return answer(YkDataPacketLib.R_AUTO_OFF, ByteBuffer.allocate(2).putShort((short) autoOffMinutes).array());
            default:
                return Collections.emptyList();
        }
    }

    private static List<byte[]> answer(int type, byte[] payload) {
        return Collections.singletonList(YkDataPacketLib.frame(type, payload));
    }
}
