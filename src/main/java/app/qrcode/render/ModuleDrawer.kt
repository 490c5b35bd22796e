/*
 * Draws a QR matrix's data modules. drawModules walks the grid, filters out cells that other
 * layers own, and hands each remaining dark module to the subclass's drawModule for its shape.
 */
package app.qrcode.render

import android.graphics.Canvas
import android.graphics.RectF
import app.qrcode.QrCodeUtils
import com.google.zxing.qrcode.encoder.ByteMatrix

abstract class ModuleDrawer {

    /**
     * Receives the module's row and column indices rather than pixel positions, and the quiet zone
     * as padding.
     */
    abstract fun drawModule(
        canvasY: Int,
        canvasX: Int,
        moduleSize: Float,
        padding: Float,
        canvasColor: Int,
        qrCodeColor: Int,
        scale: Float,
        canvas: Canvas
    )

    fun drawModules(
        matrix: ByteMatrix,
        moduleSize: Float,
        quietZone: Float,
        qrCodeColor: Int,
        scale: Float,
        canvasColor: Int,
        logoRect: RectF,
        canvas: Canvas
    ) {
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y).toInt() == 0) {
                    continue
                }
                if (QrCodeUtils.isFinderZone(y, x, matrix.width)) {
                    continue
                }
                val rectF = RectF(
                    x * moduleSize + quietZone,
                    y * moduleSize + quietZone,
                    (x + 1) * moduleSize + quietZone,
                    (y + 1) * moduleSize + quietZone
                )
                // An empty logoRect intersects nothing, so every module is drawn; intersect also
                // overwrites rectF, which serves only this test.
                if (rectF.intersect(logoRect)) {
                    continue // module collides with the logo, do not render
                }
                drawModule(y, x, moduleSize, quietZone, canvasColor, qrCodeColor, scale, canvas)
            }
        }
    }
}
