package selection

import android.content.res.TypedArray
import app.resources.R

/** OttoSelect's attributes, read once; recycles the array. */
class SelectAttributes(typedArray: TypedArray) {
    val alternativeLayout: Boolean
    val label: String?
    val disableable: Boolean
    val requestFocus: Boolean
    val helperText: String?
    val suffix: String?
    val placeholder: String?
    val accessibilityDescription: String?
    val subtitle: String?
    val supportingText: String?

    init {
        try {
            alternativeLayout = typedArray.getBoolean(R.styleable.OttoSelect_sel_alternativeLayout, false)
            label = typedArray.getString(R.styleable.OttoSelect_sel_label)
            disableable = typedArray.getBoolean(R.styleable.OttoSelect_sel_disabled, false)
            requestFocus = typedArray.getBoolean(R.styleable.OttoSelect_sel_autoFocus, false)
            helperText = typedArray.getString(R.styleable.OttoSelect_sel_helperText)
            suffix = typedArray.getString(R.styleable.OttoSelect_sel_suffix)
            placeholder = typedArray.getString(R.styleable.OttoSelect_sel_placeholder)
            accessibilityDescription = typedArray.getString(R.styleable.OttoSelect_sel_contentDescription)
            subtitle = typedArray.getString(R.styleable.OttoSelect_sel_subtitle)
            supportingText = typedArray.getString(R.styleable.OttoSelect_sel_supportingText)
        } finally {
            typedArray.recycle()
        }
    }
}
