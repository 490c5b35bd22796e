package cardreader.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Repeats [tile] (drawn at its own size) over the whole bounds, with [mode] on both axes. */
class TiledBackgroundDrawable(tile: Drawable, mode: Shader.TileMode) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val width = tile.intrinsicWidth.coerceAtLeast(1)
        val height = tile.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        tile.setBounds(0, 0, width, height)
        tile.draw(Canvas(bitmap))
        shader = BitmapShader(bitmap, mode, mode)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
