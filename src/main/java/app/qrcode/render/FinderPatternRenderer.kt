/*
 * Contract for drawing the finder patterns onto the canvas from the encoded matrix, offset by the
 * quiet zone.
 */
package app.qrcode.render

import android.graphics.Canvas
import com.google.zxing.qrcode.encoder.ByteMatrix

interface FinderPatternRenderer {
    fun draw(
        matrix: ByteMatrix,
        moduleSize: Float,
        quietZone: Float,
        canvasColor: Int,
        qrCodeColor: Int,
        canvas: Canvas
    )
}
