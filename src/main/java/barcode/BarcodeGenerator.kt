/*
 * Draws a CODE_128 barcode as an Android Bitmap: encode asks ZXing for a BitMatrix, and render
 * paints each module of it in the code or background color.
 */
package barcode

import android.graphics.Bitmap
import android.util.Log
import com.google.zxing.common.BitMatrix
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import rendering.Renderer
import com.google.zxing.MultiFormatWriter

class BarcodeGenerator : Renderer<BarCodeRenderOptions> {
    /**
     * Returns null instead of throwing when ZXing rejects the value with a WriterException; the
     * margin hint of 0 leaves no quiet zone around the bars.
     */
    private fun encode(renderOptions: BarCodeRenderOptions): BitMatrix? {
        return try {
            MultiFormatWriter().encode(
                    renderOptions.value, BarcodeFormat.CODE_128,
                    renderOptions.width, renderOptions.height,
                    hashMapOf(
                            EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.ERROR_CORRECTION to
                            renderOptions.errorCorrectionLevel, EncodeHintType.MARGIN to 0
                    )
            )
        } catch (e: WriterException) {
            Log.e(TAG, renderOptions.value + " could not be encode to Barcode")
            null
        }
    }

    override fun render(renderOptions: BarCodeRenderOptions): Bitmap? =
            encode(renderOptions)?.run {
                // The sizes are read from the returned matrix, not from the options, so the pixel
                // array and bitmap always match the matrix that was actually produced.
                val width = getWidth()
                val height = getHeight()
                val pixels = IntArray(width * height)

                for (y in 0 until height) {
                    // Pixels are stored row by row: with width 4, module (1, 2) lands at index 2 *
                    // 4 + 1 = 9.
                    val offset = y * width

                    for (x in 0 until width) {
                        pixels[offset + x] =
                                if (get(x, y)) renderOptions.colorCode else renderOptions.colorBackground
                    }
                }

                Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888)
            }

    companion object {
        private const val TAG = "BarcodeGenerator"
    }
}
