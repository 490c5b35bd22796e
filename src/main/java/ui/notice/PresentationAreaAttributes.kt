/*
 * Reads a notice area's styled attributes from a TypedArray once, at construction, into read-only
 * properties, then recycles the array. The size limits stay null when absent, while the paddings
 * fall back to a default dimension resource. equals and hashCode compare only these read values.
 */
package ui.notice

import android.content.res.TypedArray
import app.resources.AttributeIds
import app.resources.Dimen

internal class PresentationAreaAttributes(private val attrsTypedArray: TypedArray) {

    var level: NoticeLevel = NoticeLevel.DEFAULT
        private set
        get() = field
    /**
     * null means the attribute was absent, which is kept distinct from an explicit 0. The same
     * holds for the other size limits.
     */
    var maxWidth: Int? = null
        private set
        get() = field
    var maxHeight: Int? = null
        private set
        get() = field
    var minWidth: Int? = null
        private set
        get() = field
    var minHeight: Int? = null
        private set
        get() = field
    var paddingStart: Int = 0
        private set
        get() = field
    var paddingEnd: Int = 0
        private set
        get() = field
    var paddingTop: Int = 0
        private set
        get() = field
    var paddingBottom: Int = 0
        private set
        get() = field

    init {
        // The finally block recycles the array even if a read throws, so the array must not be
        // used after construction.
        try {
            val defaultPadding = attrsTypedArray.resources.getDimensionPixelSize(Dimen.defaultPadding)
            // The current level's code, 0, is the fallback, and unknown codes map to DEFAULT
            // through fromCode.
            level = NoticeLevel.fromCode(attrsTypedArray.getInt(AttributeIds.level, level.code))
            if (attrsTypedArray.hasValue(AttributeIds.maxWidth)) maxWidth = attrsTypedArray.getDimensionPixelOffset(AttributeIds.maxWidth, 0)
            if (attrsTypedArray.hasValue(AttributeIds.maxHeight)) maxHeight = attrsTypedArray.getDimensionPixelOffset(AttributeIds.maxHeight, 0)
            if (attrsTypedArray.hasValue(AttributeIds.minWidth)) minWidth = attrsTypedArray.getDimensionPixelOffset(AttributeIds.minWidth, 0)
            if (attrsTypedArray.hasValue(AttributeIds.minHeight)) minHeight = attrsTypedArray.getDimensionPixelOffset(AttributeIds.minHeight, 0)
            // defaultPadding was read with getDimensionPixelSize, while explicit paddings use
            // getDimensionPixelOffset, which truncates instead of rounding.
            paddingStart = attrsTypedArray.getDimensionPixelOffset(AttributeIds.paddingStart, defaultPadding)
            paddingEnd = attrsTypedArray.getDimensionPixelOffset(AttributeIds.paddingEnd, defaultPadding)
            paddingTop = attrsTypedArray.getDimensionPixelOffset(AttributeIds.paddingTop, defaultPadding)
            paddingBottom = attrsTypedArray.getDimensionPixelOffset(AttributeIds.paddingBottom, defaultPadding)
        } finally {
            attrsTypedArray.recycle()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PresentationAreaAttributes) return false

        // Two instances built from different arrays are equal when all nine read values match.
        if (attributeValues() != other.attributeValues()) return false

        return true
    }

    override fun hashCode(): Int {
        return attributeValues().hashCode()
    }

    private fun attributeValues(): List<Any?> = listOf(
        level, maxWidth, maxHeight, minWidth, minHeight, paddingStart, paddingEnd, paddingTop, paddingBottom
    )

    override fun toString(): String {
        // Prints only the array reference, not the read values, so two equal instances can print
        // differently.
        return "OttoPresentationAreaComponentAttributes(attrsTypedArray=$attrsTypedArray)"
    }
}
