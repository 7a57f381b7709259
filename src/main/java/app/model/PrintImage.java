/*
 * Immutable image holder. Width and height come from the bitmap and are 0 when it is null. getData
 * always returns null, so callers never get ready-made bytes from it.
 */
package app.model;

import android.graphics.Bitmap;

/**
 * An image to print under a key. Type 0 is black and white; the raster data is made from the
 * bitmap.
 */
public class PrintImage {
    private final String key;
    private final Bitmap bitmap;

    public PrintImage(String key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getData() {
        return null;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
