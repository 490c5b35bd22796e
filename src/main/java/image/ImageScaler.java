package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads an image file's size and writes a smaller JPEG copy of it.
 */
public class ImageScaler {

    /** True when the file is an image that BitmapFactory can read. */
    public static boolean canDecode(String path) {
        return bounds(path).outWidth > 0;
    }

    /**
     * Writes the image at source, scaled by a power of two to fit maxWidth x maxHeight, as a JPEG
     * to target. False when the image already fits (or cannot be read): nothing is written.
     */
    public static boolean downscale(int maxWidth, int maxHeight, String source, String target) throws IOException {
        BitmapFactory.Options options = bounds(source);
        int sample = 1;
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        if (sample == 1 || options.outWidth <= 0) {
            return false;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + target);
            }
        } finally {
            bitmap.recycle();
        }
        return true;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
