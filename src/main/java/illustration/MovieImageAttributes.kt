package illustration

import android.content.res.TypedArray
import app.resources.R

/** Layer colours of an animated illustration, read once from an illustration style; recycles the array. */
class MovieImageAttributes(typedArray: TypedArray) {
    val fillColor: Int
    val outlineColor: Int
    val shadowColor: Int

    init {
        try {
            fillColor = typedArray.getColor(R.styleable.OttoIllustrationImage_illustrationFillColor, 0)
            outlineColor = typedArray.getColor(R.styleable.OttoIllustrationImage_illustrationOutlineColor, 0)
            shadowColor = typedArray.getColor(R.styleable.OttoIllustrationImage_illustrationShadowColor, 0)
        } finally {
            typedArray.recycle()
        }
    }
}
