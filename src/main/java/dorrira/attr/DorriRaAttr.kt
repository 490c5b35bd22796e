/*
 * Reads mode and style from a styled-attributes array once, in the constructor, and releases the
 * array afterwards.
 */
package dorrira.attr

import android.content.res.TypedArray
import app.resources.AttributeIds
import illustration.IllustrationStyle

internal data class DorriRaAttr(
    private val attrsTypedArray: TypedArray
) {

    var mode: AttrProductType? = null
        private set
    var style: IllustrationStyle = IllustrationStyle.DEFAULT
        private set

    init {
        attrsTypedArray.run {
            try {
                // A missing mode attribute reads as -1, which fromValue turns into null.
                mode = getInt(AttributeIds.dorriRaMode, -1).let(AttrProductType::fromValue)
                style = getInt(AttributeIds.dorriRaStyle, IllustrationStyle.DEFAULT.ordinal)
                    .let { IllustrationStyle.fromValue(it) }
            } finally {
                // Recycled even when a read throws; the array must not be used afterwards.
                recycle()
            }
        }
    }
}
