/*
 * Recognises fixed byte frames in buffers of printer data and pulls values out of them. Most
 * scanners compare a signature at each start position and return on the first hit. The value
 * readers add a marker check: indexOfBytes needs 0xAA five bytes after the match start, and
 * indexOfFrame needs 0xFF seventeen bytes after it. parseStatus turns one status byte into a
 * PrinterStatus, using ByteUtils.getBit and the printer and ribbon modes kept by
 * BluetoothPrinterManager.
 */
package printer.protocol;

import app.printer4.BluetoothPrinterManager;
import config.PrinterSettings.RibbonMode;
import model.PrinterMode;
import model.PrinterStatus;

import java.util.LinkedList;
import java.util.regex.Pattern;

public class PrinterFrameParser {
    private static SampleWindow frameBuffer = new SampleWindow(10);
    private static LinkedList<Double> recentValues = new LinkedList<>();
    private static double minValue = 0.0D;
    private static double maxValue = 0.0D;
    private static int sampleCount = 0;
    private static boolean firstSample = true;

    /**
     * Reads two bytes big-endian, so {0x01, 0x02} gives 258. Masking with 255 stops negative bytes
     * from sign-extending, so the result always falls in 0..65535.
     */
    private static int readUint16(byte[] twoBytes) {
        int high = (twoBytes[0] & 255) << 8;
        int low = twoBytes[1] & 255;
        return high | low;
    }

    /**
     * Does the same big-endian read at any offset. The caller must make sure offset and offset + 1
     * are inside buffer.
     */
    public static int readUint16At(byte[] buffer, int offset) {
        int high = (buffer[offset] & 255) << 8;
        int low = buffer[offset + 1] & 255;
        return high | low;
    }

    /**
     * Decodes with the platform default charset.
     */
    private static String bytesToText(byte[] b) {
        return new String(b);
    }

    /**
     * Returns true if the 9-byte signature appears anywhere in the buffer. Null, empty or
     * shorter-than-9 input returns false. The five frame methods differ only in their signatures:
     * the ack and the completed frame differ at byte 2, while the no paper, cover up, over hot and
     * completed frames differ from one another at bytes 6 and 7.
     */
    public static boolean hasAckFrame(byte[] buffer) {
        byte[] signature = new byte[] {81, 120, -64, 1, 1, 0, -86, 95, -1};
        if (buffer != null && buffer.length != 0) {
            int i;
            int j;
            // The last start tried is length - 9, so a signature cut off at the end of the buffer
            // is never reported. Within this range index < buffer.length always holds.
            for(i = 0; i <= buffer.length - 9; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    // Every remaining byte is compared even after a mismatch; k only records
                    // whether all eight matched.
                    j = 1;
                    while(true) {
                        if (j < 9) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasNoPaperFrame(byte[] buffer) {
        // Scanned like the ack frame, so buffers shorter than nine bytes give false.
        byte[] signature = new byte[] {81, 120, -63, 1, 1, 0, 1, 7, -1};
        if (buffer != null && buffer.length != 0) {
            int i;
            int j;
            for(i = 0; i <= buffer.length - 9; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    j = 1;
                    while(true) {
                        if (j < 9) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasCoverUpFrame(byte[] buffer) {
        byte[] signature = new byte[] {81, 120, -63, 1, 1, 0, 2, 14, -1};
        if (buffer != null && buffer.length != 0) {
            int i;
            int j;
            for(i = 0; i <= buffer.length - 9; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    j = 1;
                    while(true) {
                        if (j < 9) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasOverHotFrame(byte[] buffer) {
        byte[] signature = new byte[] {81, 120, -63, 1, 1, 0, 3, 9, -1};
        if (buffer != null && buffer.length != 0) {
            int i;
            int j;
            for(i = 0; i <= buffer.length - 9; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    j = 1;
                    while(true) {
                        if (j < 9) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasCompletedFrame(byte[] buffer) {
        byte[] signature = new byte[] {81, 120, -63, 1, 1, 0, -86, 95, -1};
        if (buffer != null && buffer.length != 0) {
            int i;
            int j;
            for(i = 0; i <= buffer.length - 9; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    j = 1;
                    while(true) {
                        if (j < 9) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasPrinterMarker(byte[] buffer) {
        // Matches 1B 05 ?? 0D 0A with the third byte free, the same pattern readMarkerByte reads.
        // buffer must not be null, and fewer than 5 bytes give false.
        if (buffer.length < 5) {
            return false;
        } else {
            for (int i = 0; i <= buffer.length - 5; ++i) {
                if (buffer[i] == 0x1B && buffer[i + 1] == 0x05 && buffer[i + 3] == 0x0D && buffer[i + 4] == 0x0A) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean hasHeaderPrefix(byte[] buffer) {
        // Uses the same scan as the nine-byte frame checks but with a five-byte signature, so at
        // least 5 bytes are needed.
        byte[] signature = new byte[] {16, 4, 6, 1, -86};
        if (buffer != null && buffer.length != 0) {
            int i;
            int j;
            for(i = 0; i <= buffer.length - 5; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    j = 1;
                    while(true) {
                        if (j < 5) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static boolean containsBytes(byte[] buffer, byte[] signature) {
        if (buffer != null && signature != null && buffer.length != 0 && signature.length != 0) {
            int i;
            int j;
            // A signature longer than the buffer leaves this loop empty and gives false, as do
            // null or empty arguments.
            for(i = 0; i <= buffer.length - signature.length; ++i) {
                if (buffer[i] == signature[0]) {
                    boolean k = true;
                    j = 1;
                    while(true) {
                        if (j < signature.length) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                            }
                            ++j;
                            continue;
                        }

                        if (k) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    public static int readValueAfterPattern(byte[] buffer, byte[] signature) {
        // indexOfBytes also needs 0xAA five bytes after the match. The two bytes right after the
        // signature are then read big-endian. With signature {a, b, c} and buffer {a, b, c, 0x01,
        // 0x02, 0xAA}, index is 0, 3 + 0 + 1 < 6 holds, and the result is 258. -1 means no usable
        // match, which no 16-bit value can be mistaken for.
        int index = indexOfBytes(buffer, signature);
        if (index != -1 && signature.length + index + 1 < buffer.length) {
            byte[] byte2 = new byte[2];
            System.arraycopy(buffer, signature.length + index, byte2, 0, 2);
            return readUint16(byte2);
        } else {
            return -1;
        }
    }

    public static String readTextField(byte[] buffer) {
        try {
            // indexOfFrame only returns a start with at least 18 bytes from it, so offsets 9 to 14
            // always exist. Those six bytes are decoded as text. Any exception, such as the one
            // from a null buffer, gives null.
            int index = indexOfFrame(buffer, new byte[] {81, 120, -88});
            if (index != -1 && index + 5 < buffer.length) {
                byte[] b = new byte[6];
                System.arraycopy(buffer, index + 9, b, 0, b.length);
                return bytesToText(b);
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte readByteAfterPattern(byte[] buffer, byte[] signature) {
        if (buffer != null && signature != null && buffer.length != 0 && signature.length != 0) {
            // The outer while(true) runs only once, because a return follows the scan.
            int i = 0;
            while(true) {
                while(i < buffer.length - signature.length + 1) {
                    if (buffer[i] == signature[0]) {
                        boolean k = true;

                        // Unlike the frame checks, this loop stops at the first mismatching byte.
                        for(int j = 1; j < signature.length; ++j) {
                            int index = i + j;
                            if (index < buffer.length && buffer[index] != signature[j]) {
                                k = false;
                                break;
                            }
                        }

                        // Besides the signature match, the byte at i + 4 must be 0xAA and a byte
                        // must follow the signature; that byte is returned. No match gives -1, the
                        // same value a 0xFF data byte returns.
                        if (k && buffer.length > i + 4 && buffer[i + 4] == -86 && i + signature.length < buffer.length) {
                            return buffer[i + signature.length];
                        }
                    }

                    ++i;
                }

                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the free third byte of the first 1B 05 xx 0D 0A marker. Inputs shorter than 5 bytes
     * give -1. A longer buffer without a marker gives 0.
     */
    public static byte readMarkerByte(byte[] buffer) {
        if (buffer.length < 5) {
            return -1;
        } else {
            for (int i = 0; i <= buffer.length - 5; ++i) {
                if (buffer[i] == 0x1B && buffer[i + 1] == 0x05 && buffer[i + 3] == 0x0D && buffer[i + 4] == 0x0A) {
                    return buffer[i + 2];
                }
            }
            return 0;
        }
    }

    public static byte[] extractSegment(byte[] buffer, byte[] signature) {
        byte[] b = new byte[0];
        // A match from indexOfBytes always has index + 5 inside the buffer, so copyRange can
        // always take the six bytes starting at index. Without a match the result is an empty
        // array, not null.
        int index = indexOfBytes(buffer, signature);
        if (index != -1) {
            b = copyRange(buffer, index, 6);
        }

        return b;
    }

    /**
     * Bits are numbered 1..8 from the most significant (see ByteUtils.getBit). That makes bit40
     * 0x40, paper 0x20, overHot 0x10, withoutCarbonFrame 0x08 and coverUp 0x04. The checks run in
     * order and the first hit wins, so overheating is reported even when the cover is also up.
     */
    public static PrinterStatus parseStatus(byte printerStatus) {
        int bit40 = ByteUtils.getBit(printerStatus, 2);
        int paper = ByteUtils.getBit(printerStatus, 3);
        int overHot = ByteUtils.getBit(printerStatus, 4);
        int withoutCarbonFrame = ByteUtils.getBit(printerStatus, 5);
        int coverUp = ByteUtils.getBit(printerStatus, 6);
        // In hot transfer mode, a clear paper bit means no paper. If paper and bit40 are both set,
        // nothing here matches, the thermal branch is skipped, and the final PrinterNormal is
        // returned.
        if (BluetoothPrinterManager.getInstance().getSettings().getPrinterMode() == PrinterMode.Hot_Transfer_Mode) {
            if (overHot == 1) {
                return PrinterStatus.PrinterOverHot;
            }

            if (coverUp == 1) {
                return PrinterStatus.PrinterCoverUp;
            }

            if (withoutCarbonFrame == 1) {
                return PrinterStatus.PrinterWithoutCarbonFrame;
            }

            if (paper == 0) {
                return PrinterStatus.PrinterWithoutPaper;
            }

            // Example: for 0x20 only paper is 1, so this test returns PrinterNormal. For 0x60
            // bit40 is also set, so the method falls through to the final PrinterNormal.
            if (paper == 1 && bit40 != 1) {
                return PrinterStatus.PrinterNormal;
            }
        }

        // In thermal mode with withoutCarbonFrame set, paper decides between normal and no paper.
        // With withoutCarbonFrame clear, the paper bit is read only when the ribbon mode is
        // With_Ribbon_Can_Print.
        if (BluetoothPrinterManager.getInstance().getSettings().getPrinterMode() == PrinterMode.Thermal_Mode) {
            if (overHot == 1) {
                return PrinterStatus.PrinterOverHot;
            }

            if (coverUp == 1) {
                return PrinterStatus.PrinterCoverUp;
            }

            // Example: 0x08 reports PrinterWithoutPaper because paper is 0, while 0x28 reports
            // PrinterNormal.
            if (withoutCarbonFrame == 1) {
                if (paper == 1) {
                    return PrinterStatus.PrinterNormal;
                }

                return PrinterStatus.PrinterWithoutPaper;
            }

            if (withoutCarbonFrame == 0) {
                if (BluetoothPrinterManager.getInstance().getSettings().getRibbonMode() == RibbonMode.With_Ribbon_Can_Print) {
                    if (paper == 1) {
                        return PrinterStatus.PrinterNormal;
                    }

                    return PrinterStatus.PrinterWithoutPaper;
                }

                // In this branch the paper bit is ignored. PrinterThermalModeHaveCarbonFrame is
                // returned only when StringChecks.isNotEmpty accepts the connected printer name
                // and the name contains R21. connectThread must be set by this point for the name
                // to be read.
                if (!StringChecks.isNotEmpty(BluetoothPrinterManager.connectThread.printerName) || !BluetoothPrinterManager.connectThread.printerName.contains("R21")) {
                    return PrinterStatus.PrinterNormal;
                }

                return PrinterStatus.PrinterThermalModeHaveCarbonFrame;
            }
        }

        // Reached for any other printer mode, and in hot transfer mode when paper and bit40 are
        // both set.
        return PrinterStatus.PrinterNormal;
    }

    /**
     * Unlike containsBytes, a match also needs byte i + 5 to be 0xAA, counted from the match start
     * whatever the signature length. The first start meeting both conditions wins. Null arguments
     * throw.
     */
    private static int indexOfBytes(byte[] buffer, byte[] signature) {
        for (int i = 0; i <= buffer.length - signature.length; ++i) {
            boolean match = true;
            for (int j = 0; j < signature.length; ++j) {
                if (i + j < buffer.length && buffer[i + j] != signature[j]) {
                    match = false;
                    break;
                }
            }
            if (match && i + 5 < buffer.length && buffer[i + 5] == (byte) 0xAA) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A header within 17 bytes of the buffer end is never returned, so a caller can read any
     * offset up to 17 from the result.
     */
    private static int indexOfFrame(byte[] buffer, byte[] signature) {
        for (int i = 0; i <= buffer.length - signature.length; ++i) {
            boolean match = true;
            for (int j = 0; j < signature.length; ++j) {
                if (i + j < buffer.length && buffer[i + j] != signature[j]) {
                    match = false;
                    break;
                }
            }
            // Header must match and the byte 17 positions after its start must be 0xFF
            if (match && i + 17 < buffer.length && buffer[i + 17] == (byte) 0xFF) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isVersionString(String str) {
        return Pattern.compile("^V\\d+(\\.\\d+){0,2}$").matcher(str).matches();
    }

    public static byte[] copyRange(byte[] array, int start, int length) {
        // Validate input parameters
        if (array == null || start < 0 || length < 0 || start + length > array.length) {
            throw new IllegalArgumentException("Invalid input parameters");
        }

        // Create a new array with the specified length
        byte[] result = new byte[length];

        // Copy the elements from the original array to the result array
        System.arraycopy(array, start, result, 0, length);

        return result;
    }
}
