/*
 * Converts between byte arrays and hex text. toHexString writes two lowercase digits per byte, and
 * fromHexString reads them back in either case, two characters per byte. Null or empty input gives
 * an empty string or array. Conversion errors are logged through SecurityLog and also give an
 * empty array.
 */
package app.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class HexUtil {
    public static String toHexString(byte[] b) {
        if (b != null && b.length != 0) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
                // Masking with 255 makes the byte unsigned: byte -1 becomes 255, "ff"; a value
                // below 16 gives one digit, so 10 becomes "0a".
                String hexString = Integer.toHexString(b[i] & 255);
                if (hexString.length() == 1) {
                    buffer.append('0');
                }
                buffer.append(hexString);
            }
            return buffer.toString();
        }
        return "";
    }

    public static byte[] fromHexString(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return new byte[0];
        }
        try {
            // The English locale keeps the case mapping of a to f the same whatever the device
            // locale is.
            hexString = hexString.toUpperCase(Locale.ENGLISH);
        } catch (Throwable th) {
            SecurityLog.error("HexUtil", "hex string toUpperCase exception : " + th.getMessage());
            return new byte[0];
        }

        // An odd trailing character is ignored: "ABC" gives one byte.
        int length = hexString.length() / 2;
        byte[] result = new byte[length];
        try {
            byte[] bytes = hexString.getBytes("UTF-8");
            for (int i = 0; i < length; i++) {
                // Each character is decoded as one hex digit; the first is shifted up 4 bits and
                // joined by XOR, which equals OR here since the bits do not overlap. "7F" gives
                // 0x70 ^ 0x0F = 0x7F, and a non-hex character throws NumberFormatException, caught
                // below.
                result[i] = (byte) ((Byte.decode("0x" + new String(new byte[]{bytes[i * 2]}, "UTF-8")).byteValue() << 4) ^ Byte.decode("0x" + new String(new byte[]{bytes[(i * 2) + 1]}, "UTF-8")).byteValue());
            }
            return result;
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            SecurityLog.error("HexUtil", "hex string 2 byte array exception : " + e.getMessage());
            return new byte[0];
        }
    }
}
