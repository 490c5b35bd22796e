/*
 * Reads a view's selection mode, field status and text attributes from a TypedArray once, at
 * construction. Enum attributes go through the fromCode lookups, so a missing or unknown integer
 * becomes SINGLE or DEFAULT, and string attributes stay null when absent. The array is consumed,
 * so callers must not use it afterwards.
 */
package app.attrs

import android.content.res.TypedArray
import app.resources.AttributeIds

class StyleAttributes(private val typedArray: TypedArray) {

    var mode: SelectionMode = SelectionMode.SINGLE; private set
    var status: FieldStatus = FieldStatus.DEFAULT

    var primary: String? = null
    var secondary: String? = null
    var prefix: String? = null
    var suffix: String? = null; private set
    var helper: String? = null; private set
    var placeholder: String? = null; private set
    var counter: String? = null; private set

    init {
        // The typed array is recycled whether or not reading it succeeds.
        try {
            mode = SelectionMode.fromCode(typedArray.getInt(AttributeIds.mode, SelectionMode.SINGLE.code))
            // For example, a stored status of 7 matches no code and becomes DEFAULT.
            status = FieldStatus.fromCode(typedArray.getInt(AttributeIds.status, FieldStatus.DEFAULT.code))
            primary = typedArray.getString(AttributeIds.primary)
            secondary = typedArray.getString(AttributeIds.secondary)
            prefix = typedArray.getString(AttributeIds.prefix)
            suffix = typedArray.getString(AttributeIds.suffix)
            helper = typedArray.getString(AttributeIds.helper)
            placeholder = typedArray.getString(AttributeIds.placeholder)
            counter = typedArray.getString(AttributeIds.counter)
        } finally {
            typedArray.recycle()
        }
    }
}
