package sectionheader

import android.content.res.TypedArray
import app.resources.R

/** OttoSectionHeaderComponent's attributes, read once; recycles the array. */
class SectionHeaderAttributes(typedArray: TypedArray) {
    val type: SectionHeaderType

    init {
        try {
            type = SectionHeaderType.fromValue(
                typedArray.getInt(R.styleable.OttoSectionHeaderComponent_sectionHeaderType, SectionHeaderType.DEFAULT.value)
            )
        } finally {
            typedArray.recycle()
        }
    }
}
