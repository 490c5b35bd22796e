/*
 * Reads a select control's styled attributes from a TypedArray into properties once, at
 * construction.
 */
package app.ui.attrs

import android.content.res.TypedArray
import app.resources.AttributeIds

/**
 * As a data class, equals, hashCode and toString use only attrsTypedArray, not the values read
 * from it.
 */
data class SelectControlComponentAttributes(val attrsTypedArray: TypedArray) {
    val title: String?
    private val subtitle: String?
    val checked: Boolean
    val focusable: Boolean
    val selectable: Boolean
    val enabled: Boolean
    val label: String?
    val hint: String?

    init {
        try {
            title = attrsTypedArray.getString(AttributeIds.SelectControlComponent_app_title)
            subtitle = attrsTypedArray.getString(AttributeIds.SelectControlComponent_app_subtitle)
            // When an attribute is unset, enabled and selectable default to true and checked and
            // focusable to false, while the string attributes become null.
            enabled = attrsTypedArray.getBoolean(AttributeIds.SelectControlComponent_app_isEnabled, true)
            checked = attrsTypedArray.getBoolean(AttributeIds.SelectControlComponent_app_isChecked, false)
            focusable =
                attrsTypedArray.getBoolean(AttributeIds.SelectControlComponent_app_isFocusable, false)
            selectable =
                attrsTypedArray.getBoolean(AttributeIds.SelectControlComponent_app_isSelectable, true)
            label = attrsTypedArray.getString(AttributeIds.SelectControlComponent_android_text)
            hint = attrsTypedArray.getString(AttributeIds.SelectControlComponent_app_hint)
        } finally {
            // The finally clause recycles the array even if a read throws. After construction the
            // held TypedArray is recycled and must not be read again.
            attrsTypedArray.recycle()
        }
    }
}
