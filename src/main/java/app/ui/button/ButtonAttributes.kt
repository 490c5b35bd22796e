/*
 * Reads a button's size and variant from styled attributes, falling back to DEFAULT and PRIMARY,
 * and compares instances by those two values only.
 */
package app.ui.button

import android.content.res.TypedArray
import app.resources.AttributeIds

class ButtonAttributes(
    private val attrsTypedArray: TypedArray
) {
    val size: ButtonSize
    val variant: ButtonVariant

    init {
        var tmpSize = ButtonSize.DEFAULT
        var tmpVariant = ButtonVariant.PRIMARY
        // Stored integers are used as enum ordinals, so attribute values must follow declaration
        // order. An out-of-range value throws, but finally still recycles the array.
        try {
            tmpSize = ButtonSize.values()[
                attrsTypedArray.getInt(AttributeIds.buttonSize, tmpSize.ordinal)
            ]
            tmpVariant = ButtonVariant.values()[
                attrsTypedArray.getInt(AttributeIds.buttonVariant, tmpVariant.ordinal)
            ]
        } finally {
            // After this the TypedArray must not be read again, so every value is copied out
            // during construction.
            attrsTypedArray.recycle()
        }

        size = tmpSize
        variant = tmpVariant
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ButtonAttributes) return false
        return size == other.size && variant == other.variant
    }

    override fun hashCode(): Int = 31 * size.hashCode() + variant.hashCode()

    override fun toString(): String = "OttoButtonAttr(attrsTypedArray=$attrsTypedArray)"
}
