/*
 * Two steps in order: encode maps every pixel to an ASCII digit, then pack squeezes those digits
 * into bits.
 */
package brivozo;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Turns a label strip into the one-bit-a-pixel rows that a ZBITMAP record carries. */
public class BitmapEncoder {
    /**
     * One byte a pixel, row-major: the digit given for a dark pixel, the other digit for a light
     * one. A pixel is dark when its luminance is under 128; a transparent one is light.
     */
    public static byte[] encode(Bitmap bitmap, String dark) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Any character other than '0' as the dark digit leaves '0' for light pixels.
        byte darkDigit = (byte) dark.charAt(0), lightDigit = (byte) (darkDigit == '0' ? '1' : '0');
        byte[] digits = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Weighted sum in thousandths with integer division: white gives 255, and grey
            // 127,127,127 gives 127, which counts as dark.
            int luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
            digits[i] = Color.alpha(p) >= 128 && luminance < 128 ? darkDigit : lightDigit;
        }
        return digits;
    }

    /** Packs the digits eight to a byte, the first one in the high bit; '1' sets a bit. */
    public static byte[] pack(byte[] digits) {
        // Rounds up, so 9 digits take 2 bytes, with the ninth in bit 0x80 of the second byte.
        // Packing runs on across row ends, so a row starts on a byte boundary only when the width
        // is a multiple of 8.
        byte[] packed = new byte[(digits.length + 7) / 8];
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == '1') {
                packed[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return packed;
    }
}
