/*
 * Static helpers with no shared state. They format bytes and MAC strings, convert a MAC between
 * its SPP and BLE forms by moving only the last octet, pull device identifiers from scanned text
 * and BLE scan results, prepare bitmaps, check the OS brand and read files. The scan-result check
 * is the only method that calls another, using bytesToHexString. Both bitmap methods can recycle
 * their input.
 */
package com.yk;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class YkUtil {
    /**
     * Adding 0x100 to the unsigned byte always gives three hex digits, and substring(1) drops the
     * leading 1, so each byte becomes two lowercase digits. For example 0x0A -> 0x10A -> "10a" ->
     * "0a".
     */
    public static String bytesToHexString(byte[] src) {
        String stmp = "";
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < src.length; n++) {
            stmp = Integer.toString((src[n] & 0xFF) + 0x100, 16);
            sb.append(stmp.substring(1));
        }
        return sb.toString();
    }

    /**
     * 给原始SPP 蓝牙Mac地址添加“ : ”后返回
     */
    public static String formatMacAddress(final String macAddr) {
        if (macAddr == null) {
            return "";
        }
        // Puts a colon after every two characters that still have a character after them, e.g.
        // "001122334455" -> "00:11:22:33:44:55". The length is not checked, so "12345" gives
        // "12:34:5".
        return macAddr.replaceAll(".{2}(?=.)", "$0:");
    }

    /**
     * SPP 通讯蓝牙Mac地址转为 BLE 蓝牙Mac地址
     */
    public static String getBleMacBySppMac(String sppMac) {
        String rMacAddress = "";
        try {
            // Only the text after the last colon is parsed as hex. With no colon, index becomes 0
            // and the whole string is parsed.
            int index = sppMac.lastIndexOf(":") + 1;
            int number = Integer.parseInt(sppMac.substring(index), 16) + 1;

            String lastValue;
            // 0xFF + 1 wraps to "00" with no carry into the earlier octets, while "...:0F" becomes
            // "...:10".
            if (number == 0x100) {
                lastValue = "00";
            } else {
                lastValue = Integer.toHexString(number).toUpperCase();
                lastValue = lastValue.length() == 1 ? ("0" + lastValue) : lastValue;
            }
            rMacAddress = sppMac.substring(0, index) + lastValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rMacAddress;
    }

    public static String getD81QrCodePrinterName(String contents) {
        if (contents == null) {
            return null;
        }

        // Only text that starts with the fixed prefix yields a name, which is everything after
        // that prefix. Any other text gives null.
        if (contents.startsWith("https://mp.labelhost.example?mac=")) {
            return contents.replace("https://mp.labelhost.example?mac=", "");
        } else {
            return null;
        }
    }

    /**
     * @return device Mac address separate with ":"
     */
    public static String getDeviceMac(String barcode) {
        if (!barcode.contains("devid=")) {
            return "";
        }
        // Takes the text after "devid=" to the end of the barcode. It must be 12 characters,
        // e.g. "a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6".
        String str = barcode.substring(barcode.indexOf("devid=") + "devid=".length());
        if (str != null && str.length() == 12) {
            return str.replaceAll("\\w{2}(?!$)","$0:").toUpperCase();
        } else {
            return "";
        }
    }

    // 将非 ARGB_8888 格式的位图转换为 ARGB_8888 格式
    public static Bitmap getPrintBitmapWithARGB_8888(Bitmap bmp, boolean recycle) {
        // A null bitmap, or one already in ARGB_8888, is returned as the same object. Any other
        // bitmap is redrawn at its own size onto a new ARGB_8888 bitmap.
        if (bmp != null && bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap rBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(rBmp);
            c.drawBitmap(bmp, 0, 0, null);
            // Once recycle frees the source, the caller must use only the returned bitmap.
            if (recycle && !bmp.isRecycled()) {
                bmp.recycle();
            }
            bmp = rBmp;
        }
        return bmp;
    }

    /**
     * BLE 蓝牙Mac地址转为 SPP 蓝牙 Mac地址
     */
    public static String getSppMacByBleMac(String bleMac) {
        String rMacAddress = "";
        try {
            int index = bleMac.lastIndexOf(":") + 1;
            // This is the inverse of getBleMacBySppMac: "00" wraps to "FF" with no borrow, so
            // "...:10" -> "...:0F" -> "...:10" round-trips.
            int number = Integer.parseInt(bleMac.substring(index), 16) - 1;

            String lastValue;
            if (number == -1) {
                lastValue = "FF";
            } else {
                lastValue = Integer.toHexString(number).toUpperCase();
                lastValue = lastValue.length() == 1 ? ("0" + lastValue) : lastValue;
            }
            rMacAddress = bleMac.substring(0, index) + lastValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rMacAddress;
    }

    public static boolean is3121BluetoothModule(ScanResult result) {
        if (result == null) {
            return false;
        }
        try {
            ScanRecord scanRecord = result.getScanRecord();
            SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();

            boolean rResult = false;
            // The result is true at the first manufacturer data entry that is exactly 8 bytes long
            // and whose last two bytes are 0x80. A missing record or entry throws, and the
            // exception is caught and reported as false.
            for (int index = 0; index < data.size(); index++) {
                byte[] manufa = data.get(data.keyAt(index));
                String dataStr = YkUtil.bytesToHexString(manufa);
                if (dataStr.length() == 16) {
                    if (dataStr.endsWith("8080")) {
                        rResult = true;
                        break;
                    }
                }
            }
            return rResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return true is harmony OS
     */
    public static boolean isHarmonyOs() {
        boolean isHarmony = false;
        try {
            // The class is looked up by reflection. If it is absent, or any other reflection step
            // fails, the catch returns false.
            Class<?> clsBuildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = clsBuildEx.getMethod("getOsBrand").invoke(clsBuildEx);
            isHarmony ="harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Exception e) {
            return false;
        }
        return isHarmony;
    }

    public static byte[] readFileByBytes(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        } else {
            // The output buffer is pre-sized to the file length, so it never grows during the
            // read.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                int buf_size = 1024;
                byte[] buffer = new byte[buf_size];
                int len = 0;
                // Reads in 1024-byte chunks until read returns -1, writing only the len bytes each
                // call filled.
                while (-1 != (len = in.read(buffer, 0, buf_size))) {
                    bos.write(buffer, 0, len);
                }

                return bos.toByteArray();
            } finally {
                // An error while closing is only printed, so it cannot replace the result or an
                // exception already thrown.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

                bos.close();
            }
        }
    }

    /**
     * 根据给定的宽度按比例等比例缩放生成新的Bitmap
     *
     * @param src      原Bitmap对象
     * @param newWidth 新Bitmap宽度
     * @param recycle  是否回收原Bitmap
     * @return 根据给定的宽度按比例等比例缩放生成的新Bitmap对象
     */
    @Nullable
    public static Bitmap scalingBitmap(@Nullable Bitmap src, int newWidth, boolean recycle) {
        if (src == null) return null;
        // When the width already matches, the source itself is returned, unscaled and not recycled
        // even if recycle is true.
        if (src.getWidth() == newWidth) return src;
        int width = src.getWidth();
        int height = src.getHeight();

        float scaleX = (float) newWidth / width;
        // scaleY keeps the new height a whole pixel count. For example, 300x101 scaled to width
        // 200 gives scaleX 0.6667; 101 * 0.6667 = 67.33, which rounds to 67, so scaleY = 67/101 =
        // 0.6634.
        float scaleY = (float) Math.round(height * scaleX) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        Bitmap rBmp = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        if (recycle && !src.isRecycled()) {
            src.recycle();
        }
        return rBmp;
    }

}
