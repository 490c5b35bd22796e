/*
 * Draws the inner squares of the three QR finder patterns onto a canvas in a single fill colour.
 */
package app.ui.pattern

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import app.qrcode.render.FinderPatternRenderer

import com.google.zxing.qrcode.encoder.ByteMatrix

class RectIconPainter : FinderPatternRenderer {
    override fun draw(grid: ByteMatrix, unit: Float, offset: Float, canvasColor: Int, color: Int, canvas: Canvas) {
        val paint = Paint()
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        canvas.drawRect(RectF(offset + 2 * unit, offset + 2 * unit, offset + 5 * unit, offset + 5 * unit), paint)
        // Each square spans cells 2 to 4 from its corner. For a 21-cell grid with unit 10 and
        // offset 0, the top-right square runs from x 160 to 190 and from y 20 to 50.
        canvas.drawRect(RectF(offset + (grid.width - 5) * unit, offset + 2 * unit, offset + (grid.width - 2) * unit, offset + 5 * unit), paint)
        canvas.drawRect(RectF(offset + 2 * unit, offset + (grid.height - 5) * unit, offset + 5 * unit, offset + (grid.height - 2) * unit), paint)
    }
}
