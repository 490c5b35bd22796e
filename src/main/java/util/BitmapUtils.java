package util;

import android.graphics.Bitmap;

/** Bitmap helpers for the screens that show an image right after making it. */
public class BitmapUtils {
    /** Builds the bitmap's drawing cache ahead of its first draw. */
    public static void prepare(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.prepareToDraw();
        }
    }
}
