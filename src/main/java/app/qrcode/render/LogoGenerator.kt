/*
 * Draws a logo on the canvas and returns the area it covers, where body modules are then left out;
 * null means no area.
 */
package app.qrcode.render

import android.graphics.Canvas
import android.graphics.RectF

interface LogoGenerator {
    /**
     * return -> position and size
     */
    fun generateLogo(
        options: QrCodeRenderOptions,
        moduleSize: Float,
        matrixWidth: Int,
        quietZone: Float,
        canvas: Canvas
    ): RectF?
}
