/*
 * Static helpers for printer byte handling: hex and binary text, bit tests, rounding of sizes to
 * multiples of 8, and reading a whole file into memory. getBit builds on toBinaryString, so bit
 * positions count from 1 at the most significant bit. The two hex-range methods share the same
 * pad, join, uppercase and trim steps. No state is kept.
 */
package printer.protocol;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class ByteUtils {
    /**
     * 字节转16进制
     *
     * @param b 要转化的字节
     * @return 转换后的字符串
     */
    public static String toHexString(byte[] b, int len) {
        // A null b or a non-positive len gives null, not an empty string. Otherwise each of the
        // first len bytes becomes two hex digits plus a space, so {0x0A, 0xFF} with len 2 gives
        // "0A FF " with the trailing space kept. len must not exceed b.length.
        String str = null;
        if (b != null && len > 0) {
            str = "";
            for (int i = 0; i < len; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() < 2) {
                    hex = '0' + hex;
                }
                str += hex + " ";
            }
            str = str.toUpperCase();
        }
        return str;
    }

    /**
     * 把double为单位的距离对8取整并返回int型
     *
     * @param size 距离
     * @return {@link int}
     */
    public static int roundDoubleToByteMultiple(double size) {
        // Rounds to the nearest multiple of 8, with ties going down. For 12.5 the remainder is 4.5
        // and the candidates are 8 and 16, at distances 4.5 and 3.5, so the result is 16. The cast
        // drops any fraction.
        double yushu = size % 8;
        if (yushu == 0) {
            return (int) size;
        }

        // Any size up to 8 that is not already a multiple of 8 becomes 8, including 0.5 and
        // negative values.
        if (size <= 8) return 8;

        //没有超过50%的余数约分
        double jianyushu = size - yushu;
        double jiayushu = size + 8 - yushu;
        double jianyushuResult = size - jianyushu;
        double jiayushuResult = jiayushu - size;
        if (Math.abs(jianyushuResult) <= Math.abs(jiayushuResult)) {
            return (int) jianyushu;
        }
        return (int) jiayushu;
    }

    /**
     * 把int为单位的距离对8取整并返回int型
     *
     * @param size 距离
     * @return {@link int}
     */
    public static int roundIntToByteMultiple(int size) {
        // This is the integer form of the double rounding. 13 has remainder 5 and candidates 8 and
        // 16 at distances 5 and 3, so it gives 16. 12 lies exactly between 8 and 16, and the <=
        // test picks 8.
        int yushu = size % 8;
        if (yushu == 0) {
            return size;
        }

        if (size <= 8) return 8;

        //没有超过50%的余数约分
        int jianyushu = size - yushu;
        int jiayushu = size + 8 - yushu;
        int jianyushuResult = size - jianyushu;
        int jiayushuResult = jiayushu - size;
        if (Math.abs(jianyushuResult) <= Math.abs(jiayushuResult)) {
            return jianyushu;
        }
        return jiayushu;
    }

    /**
     * 字节转二进制字符串
     *
     * @param data 待转字节
     * @return 二进制字符串
     */
    public static String toBinaryString(byte data) {
        StringBuilder sb = new StringBuilder();
        // Goes from bit 7 down to bit 0, so the string reads most significant first. Masking with
        // 1 after the sign-extending shift keeps each digit 0 or 1, so 0x85 gives "10000101".
        for (int i = 7; i >= 0; i--) {
            sb.append((data >> i) & 1);
        }
        return sb.toString();
    }

    /**
     * 字节取第n位
     *
     * @param data     待取字节
     * @param position 从左到右第N位，从高位到低位
     * @return 0或1，-1 err
     */
    public static int getBit(byte data, int position) {
        // Position 1 is the most significant bit, so for 0x20 position 3 returns 1. Positions must
        // stay within 1..8 for the substring to exist.
        if (position <= 0) return -1;
        return Integer.valueOf(toBinaryString(data).substring(position - 1, position));
    }

    /**
     * 文件读取为字节数组
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            // Copies the file into memory through a 1 KB buffer. Open and read failures reach the
            // caller. Failures on close are only printed, so they never replace the result or an
            // earlier exception.
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param bytes     要转换的字节数组
     * @param separator Hex之间的连接符
     * @return 转换结果
     */
    public static String bytesToHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }
        // A separator is appended after every byte and the last one is cut off below, so {0x01,
        // 0xAB} with ":" gives "01:AB". Uppercasing runs after the separators are added, so a
        // letter separator such as "x" comes out as "X".
        final StringBuilder builder = new StringBuilder();
        for (final byte b : bytes) {
            final String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                builder.append(0);
            }
            builder.append(hex);
            if (!TextUtils.isEmpty(separator)) {
                builder.append(separator);
            }
        }
        String result = builder.toString().toUpperCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(separator)) {
            result = result.substring(0, result.length() - separator.length());
        }
        return result;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param bytes     要转换的字节数组
     * @param separator Hex之间的连接符
     * @param offset    起始索引
     * @param length    长度
     * @return 转换结果
     */
    public static String bytesToHexRange(byte[] bytes, String separator, int offset, int length) {
        if (bytes == null) {
            return null;
        }
        // Null input gives null. An empty array, a negative offset, a non-positive length or an
        // offset past the end all give an empty string.
        if (bytes.length == 0 || offset < 0 || length <= 0 || offset >= bytes.length) {
            return "";
        }

        // 确保不会超出数组边界
        int actualLength = Math.min(length, bytes.length - offset);
        final StringBuilder builder = new StringBuilder();

        for (int i = offset; i < offset + actualLength; i++) {
            final String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                builder.append(0);
            }
            builder.append(hex);
            if (!TextUtils.isEmpty(separator)) {
                builder.append(separator);
            }
        }

        String result = builder.toString().toUpperCase(Locale.ENGLISH);
        // actualLength is at least 1 here, so result is never empty and the trim removes exactly
        // the final separator.
        if (!TextUtils.isEmpty(separator) && result.length() > 0) {
            result = result.substring(0, result.length() - separator.length());
        }
        return result;
    }
}
