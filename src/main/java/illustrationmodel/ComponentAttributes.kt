package illustrationmodel

import android.content.res.TypedArray
import app.resources.R
import illustration.IllustrationImage
import illustration.IllustrationStyle

/** OttoIllustration's attributes, read once; recycles the array. */
class ComponentAttributes(typedArray: TypedArray) {
    val illustrationImage: IllustrationImage?
    val illustrationStyle: IllustrationStyle

    init {
        try {
            illustrationImage = IllustrationImage.fromValue(typedArray.getInt(R.styleable.OttoIllustration_illustrationImage, -1))
            illustrationStyle = IllustrationStyle.fromValue(
                typedArray.getInt(R.styleable.OttoIllustration_illustrationStyle, IllustrationStyle.DEFAULT.value)
            )
        } finally {
            typedArray.recycle()
        }
    }
}
