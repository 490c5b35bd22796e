/*
 * Bundles the settings for drawing ordinary data modules (the drawer, a scale factor and a color),
 * with value-based equals, hashCode and toString so configs with equal parts compare equal.
 */
package app.qrcode.render

import android.graphics.Color
import androidx.annotation.ColorInt
import reader.render.CircleRenderer

class BodyPatternConfig(
    val generator: ModuleDrawer = CircleRenderer(),
    val scaleFactor: Float = 0.8f,
    @ColorInt
    val color: Int = Color.BLACK
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BodyPatternConfig) return false

        if (generator != other.generator) return false
        // compareTo treats NaN as equal to NaN and 0.0 as distinct from -0.0, which keeps equals
        // consistent with the float's hashCode.
        if (scaleFactor.compareTo(other.scaleFactor) != 0) return false
        if (color != other.color) return false

        return true
    }

    override fun hashCode(): Int {
        var result = generator.hashCode()
        result = 31 * result + scaleFactor.hashCode()
        result = 31 * result + color
        return result
    }

    override fun toString(): String {
        return "BodyPatternConfig(generator=$generator, scaleFactor=$scaleFactor, color=$color)"
    }
}
