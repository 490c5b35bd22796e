package theming

import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.cardpayment.AccessibilityMode
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent

/** The resource [attr] points at in this theme (or its plain value), null when the theme lacks it. */
fun Resources.Theme.resolveAttr(@AttrRes attr: Int): Int? {
    val value = TypedValue()
    if (!resolveAttribute(attr, value, true)) return null
    return if (value.resourceId != 0) value.resourceId else value.data
}

/** Whether the theme is one of the high-contrast payment themes (its `zsdk_high_contrast` is true). */
fun isHighContrast(theme: Resources.Theme): Boolean {
    val value = TypedValue()
    return theme.resolveAttribute(cardreader.feature.R.attr.zsdk_high_contrast, value, true) && value.data != 0
}

/** Whether an accessibility mode (high contrast or speech) is on. */
fun AccessibilityMode?.isAccessibilityMode(): Boolean = this != null && this !is AccessibilityMode.Disabled

/** Colours the amount with the colour resource [colorRes]; high contrast keeps the theme's text colours. */
fun applyColors(view: OttoTotalAmountComponent, highContrast: Boolean, colorRes: Int) {
    if (highContrast) return
    val color = ContextCompat.getColor(view.context, colorRes)
    view.valueTextView.setTextColor(color)
    view.currencyLeftTextView.setTextColor(color)
    view.currencyRightTextView.setTextColor(color)
}

object ThemeAttrResolver {
    fun resolveResourceId(theme: Resources.Theme, @AttrRes attr: Int): Int? = theme.resolveAttr(attr)
}

object ThemeResolver {
    @ColorInt
    fun resolveAttr(theme: Resources.Theme, @AttrRes attr: Int, @ColorInt default: Int): Int =
        ThemeUtils.getColor(theme, attr, default)

    fun resolveAttrOrNull(theme: Resources.Theme, @AttrRes attr: Int): Int? = theme.resolveAttr(attr)

    fun resolveAttribute(theme: Resources.Theme, @AttrRes attr: Int): Int? = theme.resolveAttr(attr)
}

object ContrastHelper {
    fun isHighContrastTheme(theme: Resources.Theme): Boolean = isHighContrast(theme)

    fun isHighContrast(mode: AccessibilityMode?): Boolean = mode is AccessibilityMode.HighContrast

    fun applyContrast(view: OttoTotalAmountComponent, highContrast: Boolean, colorRes: Int) =
        applyColors(view, highContrast, colorRes)
}

object ThemeUtils {
    @ColorInt
    fun getColor(theme: Resources.Theme, @AttrRes attr: Int, @ColorInt default: Int): Int {
        val value = TypedValue()
        return if (theme.resolveAttribute(attr, value, true)) value.data else default
    }

    fun getBoolean(theme: Resources.Theme, @AttrRes attr: Int, default: Boolean): Boolean {
        val value = TypedValue()
        return if (theme.resolveAttribute(attr, value, true)) value.data != 0 else default
    }

    /** Dark when the theme's background is darker than mid grey. */
    fun isDarkTheme(theme: Resources.Theme): Boolean {
        val color = getColor(theme, android.R.attr.colorBackground, android.graphics.Color.WHITE)
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5
    }

    fun isHighContrast(theme: Resources.Theme): Boolean = theming.isHighContrast(theme)

    fun applyTheme(view: OttoTotalAmountComponent, isHighContrast: Boolean, accentColor: Int) =
        applyColors(view, isHighContrast, accentColor)
}
