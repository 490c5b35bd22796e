/*
 * QR code helpers built on ZXing. One checks that a rendered bitmap decodes back to the expected
 * text. Others map the app's error-correction levels to ZXing's own levels and to a fixed
 * per-level number. The last tests whether a module lies in a finder-pattern corner.
 */
package app.qrcode

import android.graphics.Bitmap
import app.qrcode.render.ErrorCorrectionLevel
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel as ErrorCorrection

internal object QrCodeUtils {

    /**
     * Any exception, including no code being found, yields false instead of propagating. A match
     * requires exact string equality.
     */
    fun Bitmap.decodesTo(content: String?): Boolean = try {
        val pixels = IntArray(width * height)
        // getPixels fills ARGB ints row by row with a stride of width, which is the layout
        // RGBLuminanceSource reads.
        getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        MultiFormatReader().decode(binaryBitmap).text == content
    } catch (ignore: Exception) {
        false
    }

    /**
     * The when is exhaustive over all four levels, so adding a level makes this fail to compile
     * until a value is given.
     */
    fun ErrorCorrectionLevel.capacityFor(): Int = when (this) {
        ErrorCorrectionLevel.L -> 5
        ErrorCorrectionLevel.M -> 12
        ErrorCorrectionLevel.Q -> 17
        ErrorCorrectionLevel.H -> 21
    }

    fun ErrorCorrectionLevel.toErrorCorrection(): ErrorCorrection = when (this) {
        ErrorCorrectionLevel.L -> ErrorCorrection.L
        ErrorCorrectionLevel.M -> ErrorCorrection.M
        ErrorCorrectionLevel.Q -> ErrorCorrection.Q
        ErrorCorrectionLevel.H -> ErrorCorrection.H
    }

    // The 7x7 finder patterns sit in the top-left, top-right and bottom-left corners.
    fun isFinderZone(x: Int, y: Int, size: Int): Boolean =
        x < 7 && (y < 7 || y > size - 8) || x > size - 8 && y < 7
}
