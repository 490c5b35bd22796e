package util

import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import tipping.R

/** Whether the theme asks for the Otto look: its `ottoTheme` attribute is set to true. */
fun Resources.Theme.showAsOtto(): Boolean {
    val value = TypedValue()
    return resolveAttribute(R.attr.ottoTheme, value, true) && value.data != 0
}

/** The colour the theme gives [attr], or [default] when the theme does not define it. */
@ColorInt
fun Resources.Theme.getColor(@AttrRes attr: Int, @ColorInt default: Int): Int {
    val value = TypedValue()
    return if (resolveAttribute(attr, value, true)) value.data else default
}
