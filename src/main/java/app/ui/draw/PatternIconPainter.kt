/*
 * Draws the frames of a QR code's three finder patterns (top-left, top-right and bottom-left),
 * each a 7-module square outline with its outer corner rounded. Each frame is built the same way
 * in the foreground colour: two full straight sides, two shorter sides, and a quarter-circle wedge
 * in the outer corner. A background-coloured circle then hollows the wedge into a quarter ring one
 * module thick. The inner eye of each pattern is not drawn here.
 */
package app.ui.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.qrcode.render.FinderPatternRenderer
import com.google.zxing.qrcode.encoder.ByteMatrix

internal class PatternIconPainter : FinderPatternRenderer {

    /**
     * A pixel position is the module index times unit plus origin, with the same origin added on
     * both axes. A fresh Paint is set up on each call.
     */
    override fun draw(grid: ByteMatrix,
                      unit: Float, origin: Float,
                      background: Int, foreground: Int,
                      canvas: Canvas) = with(Paint()) {
        style = Paint.Style.FILL
        color = foreground
        isAntiAlias = true
        //first
        canvas.drawRect(RectF(0f + origin, 6 * unit + origin, 7*unit + origin, 7*unit + origin),this)
        canvas.drawRect(RectF(6 * unit + origin, 0f + origin, 7*unit + origin, 7*unit + origin),this)

        // The shorter sides overlap their neighbours by 0.3 module so no gap shows. With unit 10
        // and origin 0, this bar spans y 23 to 63, under the arc that ends at 25 and the bottom
        // bar that starts at 60.
        canvas.drawRect(RectF(0f + origin, 2 * unit + 0.3f * unit + origin, unit + origin, 6.3f*unit + origin),this) // left left
        canvas.drawRect(RectF(2 * unit + 0.3f * unit + origin, 0f+ origin, 7*unit + origin, unit + origin),this)

        // A pie wedge sweeping 180 to 270 degrees of a 5-module circle centred 2.5 modules in,
        // filling the upper-left corner.
        canvas.drawArc(RectF(0f + origin, 0f + origin, 5*unit + origin, 5*unit + origin), 180f,90f,true,this) //arc
        color = background
        // A 3-module background circle on the same centre leaves a ring from radius 1.5 to 2.5
        // modules, one module thick.
        canvas.drawArc(RectF(unit + origin, unit + origin, 4f*unit + origin, 4f*unit + origin), 0f,360f,true,this)

        //second
        color = foreground

        // The right-hand copy mirrors the first using grid.width; for example, a 21-module grid
        // puts its left side at module 14.
        canvas.drawRect(RectF((grid.width-7) * unit + origin, 6 * unit + origin, grid.width*unit + origin, 7*unit + origin),this)
        canvas.drawRect(RectF((grid.width-7) * unit + origin, 0f + origin, (grid.width-6)*unit + origin, 7*unit + origin),this)

        canvas.drawRect(RectF((grid.width-1) * unit * 1f + origin, 2.3f * unit + origin, grid.width*unit + origin, 6 * unit + 0.3f*unit + origin),this)
        canvas.drawRect(RectF((grid.width-7) * unit + origin, 0f + origin, (grid.width-2.3f)*unit + origin, unit + origin),this)

        canvas.drawArc(RectF((grid.width-5) * unit + origin, 0f + origin, grid.width*unit + origin, 5*unit + origin), 0f,-90f,true,this) //arc
        color = background
        canvas.drawArc(RectF((grid.width-4) * unit + origin, unit + origin, (grid.width-1)*unit + origin, 4f*unit + origin), 0f,360f,true,this)

        //third
        color = foreground

        // The bottom-left copy uses grid.height the same way, and its wedge sweeps from 180 back
        // to 90 degrees, covering the lower-left corner.
        canvas.drawRect(RectF(0f + origin, (grid.height-7) * unit + origin, 7*unit + origin, (grid.height-6) * unit + origin),this)
        canvas.drawRect(RectF(6 * unit + origin, (grid.height-7) * unit + origin, 7*unit + origin, (grid.height) * unit + origin),this)

        canvas.drawRect(RectF(0f + origin, (grid.height-7) * unit + 0.3f*unit + origin, unit + origin, (grid.height-2.3f) * unit + origin),this)
        canvas.drawRect(RectF(2.3f * unit * 1f + origin, (grid.height-1) * unit + origin, 6.3f * unit + origin, (grid.height) * unit + origin),this)

        canvas.drawArc(RectF(0f + origin, (grid.height-5) * unit + origin, 5*unit + origin, grid.height*unit + origin), 180f,-90f,true,this) //arc
        color = background
        canvas.drawArc(RectF(unit + origin, (grid.height-4) * unit + origin, 4f *unit + origin, (grid.height-1)*unit + origin), 0f,360f,true,this)
    }
}
