package logo

import android.graphics.Canvas
import android.graphics.RectF
import app.qrcode.render.LogoGenerator
import app.qrcode.render.QrCodeRenderOptions

/**
 * Draws the options' logo bitmap, scaled by its scale factor, in the middle of the code and returns
 * where it went, so no module is drawn over it.
 */
class DefaultLogoGenerator : LogoGenerator {
    override fun generateLogo(
        options: QrCodeRenderOptions,
        moduleSize: Float,
        matrixWidth: Int,
        quietZone: Float,
        canvas: Canvas
    ): RectF? {
        val logo = options.logoConfig ?: return null
        val width = logo.bitmap.width * logo.scaleFactor
        val height = logo.bitmap.height * logo.scaleFactor
        if (width <= 0f || height <= 0f) return null
        val centre = quietZone + matrixWidth * moduleSize / 2f
        val rect = RectF(centre - width / 2f, centre - height / 2f, centre + width / 2f, centre + height / 2f)
        canvas.drawBitmap(logo.bitmap, null, rect, null)
        return rect
    }

    override fun equals(other: Any?) = other is DefaultLogoGenerator

    override fun hashCode() = javaClass.hashCode()
}
