package rendering

import android.graphics.Bitmap

/** Options a [Renderer] draws from. */
interface RenderOptions

/** Draws a code into a bitmap; null when the value cannot be encoded. */
interface Renderer<T : RenderOptions> {
    fun render(options: T): Bitmap?
}
