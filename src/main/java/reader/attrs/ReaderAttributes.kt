/*
 * Reads a fixed set of styled attributes from a TypedArray into properties, once, at construction.
 * Absent booleans default to false, resource ids and ints to 0, and strings to null. The mode code
 * goes through ReaderMode.fromCode, so unknown codes become DEFAULT. The TypedArray is recycled on
 * both paths: on failure before the exception is rethrown, and on success after all reads finish.
 * Callers must not use the array after passing it in.
 */
package reader.attrs

import android.content.res.TypedArray
import app.resources.AttributeIds

class ReaderAttributes(attrsTypedArray: TypedArray) {

    private val attributes: TypedArray = attrsTypedArray

    var mode: ReaderMode = ReaderMode.DEFAULT
        private set
    var visible: Boolean = false
        private set
    var required: Boolean = false
        private set
    var focusable: Boolean = false
        private set
    var primary: Boolean = false
        private set
    var secondary: Boolean = false
        private set
    var tintable: Boolean = false
        private set
    var iconResId: Int = 0
        private set
    /**
     * Unlike the other properties, this setter is public, so the value can change after
     * construction.
     */
    var layoutResId: Int = 0
    var name: String? = null
        private set
    var subtitle: String? = null
        private set
    var title: String? = null
        private set
    var hint: String? = null
        private set
    var description: String? = null
        private set
    var label: String? = null
        private set
    var text: CharSequence? = null
        private set
    var caption: String? = null
        private set
    var gravity: Int = 0
        private set
    var tag: String? = null
        private set
    var footer: String? = null
        private set

    init {
        attrsTypedArray.apply {
            try {
                // The fallback passed is DEFAULT's code, 0, so a missing attribute keeps DEFAULT.
                mode = ReaderMode.fromCode(getInt(AttributeIds.mode, mode.code))
                visible = getBoolean(AttributeIds.visible, false)
                required = getBoolean(AttributeIds.required, false)
                focusable = getBoolean(AttributeIds.focusable, false)
                primary = getBoolean(AttributeIds.primary, false)
                secondary = getBoolean(AttributeIds.secondary, false)
                tintable = getBoolean(AttributeIds.tintable, false)
                iconResId = getResourceId(AttributeIds.iconResId, 0)
                layoutResId = getResourceId(AttributeIds.layoutResId, 0)
                name = getString(AttributeIds.name)
                subtitle = getString(AttributeIds.subtitle)
                title = getString(AttributeIds.title)
                hint = getString(AttributeIds.hint)
                description = getString(AttributeIds.description)
                label = getString(AttributeIds.label)
                // The property is declared as CharSequence but is filled from getString, so any
                // styling in the resource is dropped.
                text = getString(AttributeIds.text)
                caption = getString(AttributeIds.caption)
                gravity = getInt(AttributeIds.gravity, 0)
                tag = getString(AttributeIds.tag)
                footer = getString(AttributeIds.footer)
            } catch (e: Throwable) {
                // attributes refers to the same object as attrsTypedArray, so this releases the
                // array before the exception propagates.
                attributes.recycle()
                throw e
            }
        }

        // Reached only when every read succeeded; the failure path has already recycled the array
        // and rethrown.
        attrsTypedArray.recycle()
    }
}
