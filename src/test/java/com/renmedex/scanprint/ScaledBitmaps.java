/*
 * Sends plain scale matrices to createScaledBitmap on the cropped source and leaves every other
 * matrix to the legacy shadow.
 */
package com.renmedex.scanprint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part (set as a shadow in robolectric.properties): Robolectric's legacy bitmap shadow gives a
 * bitmap scaled through a Matrix no pixels, where Android draws the scaled image. This draws it, for the
 * scale matrices the app uses, as createScaledBitmap does.
 */
@Implements(Bitmap.class)
public class ScaledBitmaps extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        float[] values = new float[9];
        if (matrix != null) {
            matrix.getValues(values);
        }
        // No matrix, the identity, or any skew, which includes rotation, falls back to the legacy
        // shadow unchanged.
        if (matrix == null || matrix.isIdentity() || values[Matrix.MSKEW_X] != 0 || values[Matrix.MSKEW_Y] != 0) {
            return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        }
        // Mapping the crop's rectangle through the matrix gives the scaled size: a 96 x 48 crop
        // under a scale of 2 maps to 192 x 96, rounded to whole pixels.
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(src, x, y, width, height),
                Math.round(bounds.width()), Math.round(bounds.height()), filter);
    }
}
