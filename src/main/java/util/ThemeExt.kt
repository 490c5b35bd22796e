package util

import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import tipping.R

/** Whether the theme asks for the Otto look: its `ottoTheme` attribute is set to true. */
fun Resources.Theme.showAsOtto(): Boolean {
    val value = TypedValue()
    return resolveAttribute(R.attr.ottoTheme, value, true) && value.data != 0
}

/** The colour the theme gives [attr] (a colour list's default colour), or [default] when the theme does not define it. */
@ColorInt
fun Resources.Theme.getColor(@AttrRes attr: Int, @ColorInt default: Int): Int =
    obtainStyledAttributes(intArrayOf(attr)).run { getColor(0, default).also { recycle() } }

/** The text the theme gives [attr], or null when the theme does not define it. */
fun Resources.Theme.getText(@AttrRes attr: Int): CharSequence? {
    val value = TypedValue()
    return if (resolveAttribute(attr, value, true)) value.string else null
}

/** The text size in pixels the theme gives [attr], or [default] when the theme does not define it. */
fun Resources.Theme.getTextSize(@AttrRes attr: Int, default: Float): Float {
    val value = TypedValue()
    return if (resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_DIMENSION) {
        TypedValue.complexToDimension(value.data, resources.displayMetrics)
    } else default
}

/** The theme's keyline (the label over the big amount) shown on top in the Otto look, below otherwise. */
fun OttoTotalAmountComponent.applyStyle(showAsOtto: Boolean, keyline: CharSequence) {
    if (showAsOtto) setSecondaryTextTopText(keyline.toString()) else setSecondaryTextBottomText(keyline.toString())
}
