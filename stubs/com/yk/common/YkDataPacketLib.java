// Stand-in for the native library libykDataPacket, which cannot be had: YkDataPacket's native methods hand
// on here. It builds the commands and parses the printers' replies in one plain frame layout of its own,
// 'Y' 'K' type length(4 bytes, big-endian) payload, and keeps what the printer last reported, as the
// library did, for the info objects it returns. A reply sets the flags of its kind on the message-type
// object it is parsed into; several frames, or a frame in parts, may come in one read.
package com.yk.common;

import android.graphics.Bitmap;

import com.yk.YKPrinterInfoV2;
import com.yk.YkPaperType;
import com.yk.YkPaperTypeA4;
import com.yk.YkPrinterInfo;
import com.yk.YkTcpPrinterInfo;
import com.yk.YkWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class YkDataPacketLib {
    /** Commands, app to printer; SET_AUTO_OFF carries minutes(2), SET_SERVER_CONFIG [port(2), address]. */
    public static final int SN = 0x01, VERSION = 0x02, TASK_REQUEST = 0x03, IMAGE = 0x04, SET_WIFI = 0x05,
            SCAN_WIFI = 0x06, PAPER_TYPE = 0x07, START_UPGRADE = 0x08, VERIFY_UPGRADE = 0x09, FIRMWARE = 0x0A,
            CUT = 0x0B, START_OF_DATA = 0x0C, END_OF_DATA = 0x0D, STATUS = 0x0E, AUTO_OFF = 0x0F,
            SET_AUTO_OFF = 0x10, SERVER_CONFIG = 0x11, SET_SERVER_CONFIG = 0x12, TCP_INFO = 0x13;
    /**
     * Replies, printer to app. STATUS and STATUS_81 carry [flags, density], flags bit 0 printing, 1 paper
     * out, 2 cover open, 3 overheating, 4 paper loaded; VERSION and SN a UTF-8 string; TASK, WIFI_EVENT,
     * OTA_PROGRESS, PRINT_STATUS and RECEIVE_STATUS one byte; UPGRADE [state, packets(2)]; AUTO_OFF
     * minutes(2); WIFI_LIST [rssi, ssid length, ssid]...; PAPER [type, width, length(2), colour];
     * PAPER_A4 [valid length(2), NFC type, NFC version]; HEARTBEAT [flags]; TCP_INFO name, id, MAC and
     * Wi-Fi name, each ended by 0; SERVER_CONFIG [port(2), address].
     */
    public static final int R_STATUS = 0x81, R_VERSION = 0x82, R_SN = 0x83, R_TASK = 0x84, R_WIFI_EVENT = 0x85,
            R_WIFI_LIST = 0x86, R_UPGRADE = 0x87, R_OTA_PROGRESS = 0x88, R_AUTO_OFF = 0x89, R_STATUS_81 = 0x8A,
            R_PAPER = 0x8B, R_PAPER_A4 = 0x8C, R_PRINT_STATUS = 0xA1, R_RECEIVE_STATUS = 0xA2, R_HEARTBEAT = 0xA3,
            R_TCP_INFO = 0xA4, R_SERVER_CONFIG = 0xA5;
    public static final int HEADER = 7;
    /** 4x4 ordered-dither thresholds for halftone images. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** What the printer last reported, by the field names of the info classes. */
    private static final Map<String, Object> reported = new HashMap<>();
    private static ArrayList<YkWifiInfo> wifiList = new ArrayList<>();

    private YkDataPacketLib() {
    }

    public static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(HEADER + payload.length).put((byte) 'Y').put((byte) 'K').put((byte) type)
                .putInt(payload.length).put(payload).array();
    }

    /** Reads the next whole frame from a stream, as sent; bytes before a frame's start are skipped. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        while (in.readUnsignedByte() != 'Y' || in.readUnsignedByte() != 'K') {
            // Not a frame's start.
        }
        int type = in.readUnsignedByte();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return frame(type, payload);
    }

    /** Both start afresh: nothing pending, nothing reported. */
    static synchronized void init(int type) {
        release();
    }

    static synchronized void release() {
        pending.reset();
        reported.clear();
        wifiList = new ArrayList<>();
    }

    static byte[] command(int type) {
        return frame(type, new byte[0]);
    }

    static byte[] getSetWifiConfigD82Command(String ssid, String password) {
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] key = password.getBytes(StandardCharsets.UTF_8);
        return frame(SET_WIFI, ByteBuffer.allocate(1 + name.length + key.length).put((byte) name.length).put(name)
                .put(key).array());
    }

    static byte[] getSetAutoOffTimeCommand(int minute) {
        return frame(SET_AUTO_OFF, ByteBuffer.allocate(2).putShort((short) minute).array());
    }

    static byte[] getSetServerConfigD82Command(String address, int port) {
        byte[] host = address.getBytes(StandardCharsets.UTF_8);
        return frame(SET_SERVER_CONFIG, ByteBuffer.allocate(2 + host.length).putShort((short) port).put(host).array());
    }

    /** The whole file in one FIRMWARE frame. */
    static byte[] getFirmwareDataUpdateWithoutACK(byte[] byteData, int firmwareFlag) {
        return frame(FIRMWARE, byteData);
    }

    /** The file in FIRMWARE frames of up to 512 bytes, one for each acknowledgement of the printer. */
    static ArrayList<byte[]> getFirmwareData(byte[] byteData, int firmwareFlag) {
        ArrayList<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < byteData.length; i += 512) {
            packets.add(frame(FIRMWARE, Arrays.copyOfRange(byteData, i, Math.min(byteData.length, i + 512))));
        }
        return packets;
    }

    /**
     * IMAGE [point, width(2), height(2), rows]: the bitmap at 8 dots a millimetre of printer_width, one bit a
     * dot, 1 black, each row padded to whole bytes. The layout carries no alignment or feed.
     */
    static byte[] getPrintSepImgWithTypeCommand(String name, Bitmap bitmap, int printer_width, int point,
                                                boolean alignLeft, boolean alignRight, boolean halftone, float scanXp,
                                                float forPaperLength) {
        int width = printer_width * 8;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ByteBuffer payload = ByteBuffer.allocate(5 + rowBytes * height).put((byte) point).putShort((short) width)
                .putShort((short) height);
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * bitmap.getHeight() / height * bitmap.getWidth() + x * bitmap.getWidth() / width];
                int grey = ((pixel >> 16 & 0xFF) * 30 + (pixel >> 8 & 0xFF) * 59 + (pixel & 0xFF) * 11) / 100;
                int threshold = halftone ? BAYER[(y % 4) * 4 + x % 4] * 16 + 8 : 128;
                if ((pixel >>> 24) >= 128 && grey < threshold) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            payload.put(row);
        }
        return frame(IMAGE, payload.array());
    }

    /**
     * Adds what was read to what is pending and applies each whole frame in it; bytes before a frame's
     * start are dropped.
     */
    static synchronized void unPkg(byte[] bytes, int len, Object msgTypeInfo) {
        pending.write(bytes, 0, len);
        byte[] data = pending.toByteArray();
        int at = 0;
        while (true) {
            while (at < data.length && !(data[at] == 'Y' && (at + 1 == data.length || data[at + 1] == 'K'))) {
                at++;
            }
            if (data.length - at < HEADER) {
                break;
            }
            int length = ByteBuffer.wrap(data, at + 3, 4).getInt();
            if (length < 0) {
                at++;
                continue;
            }
            if (data.length - at - HEADER < length) {
                break;
            }
            apply(data[at + 2] & 0xFF, Arrays.copyOfRange(data, at + HEADER, at + HEADER + length), msgTypeInfo);
            at += HEADER + length;
        }
        pending.reset();
        pending.write(data, at, data.length - at);
    }

    private static void apply(int type, byte[] p, Object msgTypeInfo) {
        ByteBuffer in = ByteBuffer.wrap(p);
        switch (type) {
            case R_STATUS:
            case R_STATUS_81:
            case R_HEARTBEAT:
                int flags = in.get();
                reported.put("isPrinting", (flags & 1) != 0);
                reported.put("isBusy", (flags & 1) != 0);
                reported.put("isPaperOut", (flags & 2) != 0);
                reported.put("isUncap", (flags & 4) != 0);
                reported.put("isOverHeating", (flags & 8) != 0);
                reported.put("isPaperLoaded", (flags & 16) != 0);
                if (in.hasRemaining()) {
                    reported.put("density", (int) in.get());
                }
                set(msgTypeInfo, type == R_STATUS ? "ifPrinterStatus" : type == R_STATUS_81 ? "ifPrinterStatus81"
                        : "ifHeartbeat");
                break;
            case R_VERSION:
                reported.put("firmwareVersion", new String(p, StandardCharsets.UTF_8));
                set(msgTypeInfo, "ifVersion");
                set(msgTypeInfo, "ifFirmwareVersion");
                break;
            case R_SN:
                reported.put("deviceID", new String(p, StandardCharsets.UTF_8));
                set(msgTypeInfo, "ifSerialNumber");
                break;
            case R_TASK:
                reported.put("taskReqEvent", in.get() & 0xFF);
                set(msgTypeInfo, "ifTaskReqEvent");
                break;
            case R_WIFI_EVENT:
                reported.put("wifiEvent", in.get() & 0xFF);
                set(msgTypeInfo, "ifWifiEvent");
                break;
            case R_WIFI_LIST:
                wifiList = new ArrayList<>();
                while (in.hasRemaining()) {
                    int rssi = in.get();
                    byte[] ssid = new byte[in.get() & 0xFF];
                    in.get(ssid);
                    wifiList.add(new YkWifiInfo(new String(ssid, StandardCharsets.UTF_8), rssi));
                }
                set(msgTypeInfo, "ifWifiList");
                break;
            case R_UPGRADE:
                reported.put("updateStatus", in.get() & 0xFF);
                reported.put("updatePkgCount", in.getShort() & 0xFFFF);
                set(msgTypeInfo, "ifFirmwareUpgradeState");
                break;
            case R_OTA_PROGRESS:
                reported.put("updatePercentage", in.get() & 0xFF);
                set(msgTypeInfo, "ifOtaProgress");
                break;
            case R_AUTO_OFF:
                reported.put("autoOffTime", in.getShort() & 0xFFFF);
                set(msgTypeInfo, "ifAutoOffTime");
                break;
            case R_PAPER:
                reported.put("paperType", in.get() & 0xFF);
                reported.put("width", in.get() & 0xFF);
                reported.put("length", in.getShort() & 0xFFFF);
                reported.put("color", in.get() & 0xFF);
                set(msgTypeInfo, "ifPaperType");
                break;
            case R_PAPER_A4:
                reported.put("validLength", in.getShort() & 0xFFFF);
                reported.put("nfcType", in.get() & 0xFF);
                reported.put("nfcVersion", in.get() & 0xFF);
                set(msgTypeInfo, "ifPaperType");
                break;
            case R_PRINT_STATUS:
                reported.put("printStatus", in.get() & 0xFF);
                set(msgTypeInfo, "ifPrintStatus");
                break;
            case R_RECEIVE_STATUS:
                reported.put("receiveStatus", in.get() & 0xFF);
                set(msgTypeInfo, "ifDataSendStatus");
                break;
            case R_SERVER_CONFIG:
                reported.put("serverPort", in.getShort() & 0xFFFF);
                reported.put("serverAddr", new String(p, 2, p.length - 2, StandardCharsets.UTF_8));
                set(msgTypeInfo, "ifServerConfig");
                break;
            case R_TCP_INFO:
                String[] names = new String(p, StandardCharsets.UTF_8).split("\0", -1);
                String[] keys = {"deviceName", "deviceID", "deviceMac", "wifiName"};
                for (int i = 0; i < keys.length && i < names.length; i++) {
                    reported.put(keys[i], names[i]);
                }
                set(msgTypeInfo, "ifPrinterInfo");
                break;
            default:
                break;
        }
    }

    static synchronized YKPrinterInfoV2 getPrinterInfoV2() {
        return build(YKPrinterInfoV2.class);
    }

    static synchronized YkPrinterInfo getPrinterInfo() {
        return build(YkPrinterInfo.class);
    }

    static synchronized YkTcpPrinterInfo getTcpPrinterInfo() {
        return build(YkTcpPrinterInfo.class);
    }

    static synchronized YkPaperType getPaperType() {
        return build(YkPaperType.class);
    }

    static synchronized YkPaperTypeA4 getPaperTypeA4() {
        return build(YkPaperTypeA4.class);
    }

    static synchronized ArrayList<YkWifiInfo> getWifiList() {
        return new ArrayList<>(wifiList);
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the libykDataPacket stand-in");
    }

    /** A new info object: zero, false and null, then what the printer reported, field by field. */
    private static <T> T build(Class<T> type) {
        try {
            Constructor<?> constructor = type.getConstructors()[0];
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] == boolean.class) {
                    arguments[i] = false;
                } else if (parameters[i] == int.class) {
                    arguments[i] = 0;
                } else if (parameters[i] == float.class) {
                    arguments[i] = 0f;
                }
            }
            T info = type.cast(constructor.newInstance(arguments));
            for (Map.Entry<String, Object> value : reported.entrySet()) {
                set(info, value.getKey(), value.getValue());
            }
            return info;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String field) {
        set(target, field, true);
    }

    /** Sets a field as the native library did through JNI; a class without that field is left as it is. */
    private static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (NoSuchFieldException e) {
            // Not part of this kind of info.
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
