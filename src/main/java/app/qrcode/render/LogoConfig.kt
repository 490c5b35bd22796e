/*
 * Holds the logo bitmap, the generator that places it and a scale factor, and compares all three
 * by value.
 */
package app.qrcode.render

import android.graphics.Bitmap
import logo.DefaultLogoGenerator

/**
 * bitmap has no default, so every caller must supply the image; scaleFactor defaults to 1.
 */
class LogoConfig(
    val generator: LogoGenerator = DefaultLogoGenerator(),
    val bitmap: Bitmap,
    val scaleFactor: Float = 1f
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogoConfig) return false

        if (generator != other.generator) return false
        if (bitmap != other.bitmap) return false
        if (scaleFactor.compareTo(other.scaleFactor) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = generator.hashCode()
        result = 31 * result + bitmap.hashCode()
        result = 31 * result + scaleFactor.hashCode()
        return result
    }

    override fun toString(): String {
        return "LogoConfig(generator=$generator, bitmap=$bitmap, scaleFactor=$scaleFactor)"
    }
}
