package illustrationmodel

import android.content.res.TypedArray
import designsystem.R
import illustration.IllustrationImage
import illustration.IllustrationStyle

/**
 * OttoIllustration's layout attributes; the typed array is recycled once read.
 */
class ComponentAttributes(typedArray: TypedArray) {
    val illustrationImage: IllustrationImage? =
        IllustrationImage.fromValue(typedArray.getInt(R.styleable.OttoIllustration_illustrationImage, -1))
    val illustrationStyle: IllustrationStyle =
        IllustrationStyle.fromValue(typedArray.getInt(R.styleable.OttoIllustration_illustrationStyle, 0))

    init {
        typedArray.recycle()
    }
}
