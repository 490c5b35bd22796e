package app.theme

import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes

/** Reads optional attributes of a theme. */
object ThemeAttributes {

    /** The resource the theme points [attr] at, or null when the theme does not define it. */
    fun resolveResourceId(theme: Resources.Theme, @AttrRes attr: Int): Int? {
        val value = TypedValue()
        return if (theme.resolveAttribute(attr, value, true) && value.resourceId != 0) value.resourceId else null
    }

    /** The dimension, in pixels, the theme gives [attr], or [default] when it gives none. */
    fun resolveDimension(theme: Resources.Theme, @AttrRes attr: Int, default: Float): Float {
        val value = TypedValue()
        return if (theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_DIMENSION) {
            value.getDimension(theme.resources.displayMetrics)
        } else {
            default
        }
    }
}
