/*
 * Pairs the renderer for a finder-pattern layer with its color. The renderer uses two such
 * configs, one for frames and one for bodies. Generator equality follows the generator's own
 * equals.
 */
package app.qrcode.render

import android.graphics.Color
import androidx.annotation.ColorInt
import app.ui.draw.PatternIconPainter

class FinderPatternConfig(
    val generator: FinderPatternRenderer = PatternIconPainter(),
    @ColorInt
    val color: Int = Color.BLACK
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FinderPatternConfig) return false

        if (generator != other.generator) return false
        if (color != other.color) return false

        return true
    }

    override fun hashCode(): Int {
        var result = generator.hashCode()
        result = 31 * result + color
        return result
    }

    override fun toString(): String {
        return "FinderPatternConfig(generator=$generator, color=$color)"
    }
}
