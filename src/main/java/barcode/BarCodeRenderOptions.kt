/*
 * Holds the inputs for drawing one barcode: the text, pixel size, error correction level and the
 * two colors. Equality and hashing are written by hand over all six fields, so two option sets
 * with the same values compare equal and hash alike, which lets them serve as map keys.
 */
package barcode

import rendering.RenderOptions
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class BarCodeRenderOptions(
        val value: String?,
        val width: Int,
        val height: Int,
        val errorCorrectionLevel: ErrorCorrectionLevel?,
        val colorCode: Int,
        val colorBackground: Int
) : RenderOptions {
    override fun equals(other: Any?) =
            this === other ||
                    (other is BarCodeRenderOptions &&
                            value == other.value &&
                            width == other.width &&
                            height == other.height &&
                            errorCorrectionLevel == other.errorCorrectionLevel &&
                            colorCode == other.colorCode &&
                            colorBackground == other.colorBackground)

    /**
     * Folds the six fields together with multiplier 31, counting a null value or level as 0, and
     * covers exactly the fields that equals compares.
     */
    override fun hashCode() =
            31 * (31 * (31 * (31 * (31 * (value?.hashCode() ?: 0) + width) + height) + (errorCorrectionLevel?.hashCode() ?: 0)) +
                    colorCode) + colorBackground


    override fun toString() = "BarCodeRenderOptions(value=$value, width=$width, height=$height, " +
            "errorCorrectionLevel=$errorCorrectionLevel, colorCode=$colorCode, " +
            "colorBackground=$colorBackground)"
}
