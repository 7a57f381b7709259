// Stand-in for a D81 printer's BluFi side (a device, not to be had here): it takes the station settings that
// BlufiClient writes and, asked to join, answers its status, joined (0) when it was set to station mode for
// the network it is in range of, with that network's password. The host's Bluetooth carries it.
package com.yk.standin;

import com.yk.blufi.BlufiClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class D81BlufiDevice {
    public static final String BT_MAC = "00:11:22:33:44:81";
    public static final String WIFI_SSID = "LabelRoom";
    public static final String WIFI_PASSWORD = "label-2024";
    private static final int STATION = 1;

    private int opMode;
    private String ssid = "";
    private String password = "";

    /** The notifications that answer one written frame: type, length, payload. */
    public synchronized List<byte[]> onBleWrite(byte[] frame) {
        String text = new String(frame, 2, frame[1] & 0xFF, StandardCharsets.UTF_8);
        switch (frame[0]) {
            case BlufiClient.OPMODE:
                opMode = frame[2];
                break;
            case BlufiClient.SSID:
                ssid = text;
                break;
            case BlufiClient.PASSWORD:
                password = text;
                break;
            case BlufiClient.CONNECT_AP:
                boolean joined = opMode == STATION && ssid.equals(WIFI_SSID) && password.equals(WIFI_PASSWORD);
                return Collections.singletonList(new byte[]{BlufiClient.STATUS, 2, (byte) opMode, (byte) (joined ? 0 : 1)});
            default:
                break;
        }
        return Collections.emptyList();
    }
}
