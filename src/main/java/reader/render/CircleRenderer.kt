/*
 * Draws a single code module as a filled, anti-aliased circle centred in its grid cell. The centre
 * is (column + 0.5) × cellSize + padding, and the radius is moduleScale × cellSize / 2. For
 * example, column 2 with a cell size of 10 and a padding of 4 gives x = 29; a scale of 0.8 gives a
 * radius of 4.
 */
package reader.render

import android.graphics.Canvas
import android.graphics.Paint
import app.qrcode.render.ModuleDrawer

/**
 * A simple renderer for circle-shaped modules.
 */
class CircleRenderer : ModuleDrawer() {

    override fun drawModule(
        row: Int,
        column: Int,
        cellSize: Float,
        paddingOffset: Float,
        index: Int,
        bandColor: Int,
        moduleScale: Float,
        bitmap: Canvas
    ) {
        // A new Paint is allocated on every call, coloured with the band colour passed in.
        val modulePaint = Paint()
        modulePaint.color = bandColor
        modulePaint.style = Paint.Style.FILL
        modulePaint.isAntiAlias = true
        bitmap.drawCircle(
            (column + 0.5F) * cellSize + paddingOffset,
            (row + 0.5F) * cellSize + paddingOffset,
            moduleScale * cellSize * 0.5f,
            modulePaint
        )
    }
}
