/*
 * Static helpers for strings and byte arrays: an emptiness test, hex formatting and concatenation.
 */
package app.printer;

public class StringUtil {
    public static boolean isEmpty(String text) {
        // Null and zero length both count as empty; whitespace does not.
        return text == null || text.length() == 0;
    }

    /**
     * Each byte as two upper-case hex digits after the prefix, joined by the separator.
     */
    public static String toHex(byte[] data, String prefix, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                hex.append(separator);
            }
            // Example: {0x1F, 0xFF} with prefix "0x" and separator " " gives "0x1F 0xFF"; an empty
            // array gives "".
            hex.append(prefix).append(String.format("%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Joins two byte arrays; a null part counts as empty.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        if (first == null) {
            // When one side is null, the other array itself is returned, not a copy; both null
            // gives null.
            return second;
        }
        if (second == null) {
            return first;
        }
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
