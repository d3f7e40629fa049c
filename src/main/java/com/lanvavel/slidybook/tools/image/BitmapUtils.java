package com.lanvavel.slidybook.tools.image;

import android.graphics.Bitmap;

/**
 * Fonctions statiques de traitement des bitmaps.
 */
public class BitmapUtils {

    /**
     * @return A filtered copy of the bitmap at the given size. The source bitmap is left as is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
