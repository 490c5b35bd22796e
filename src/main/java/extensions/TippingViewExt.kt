package extensions

import android.content.res.Resources
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import card.reader.AccessibilityMode
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import java.util.WeakHashMap

/** The colour the theme gives [attr], or null when the theme does not define it. */
@ColorInt
fun Resources.Theme.getColorFromResource(@AttrRes attr: Int): Int? {
    val value = TypedValue()
    return if (resolveAttribute(attr, value, true)) value.data else null
}

/** Whether the payment runs in the seeing-impaired (speech) mode, where the helper overlay announces the screen. */
fun AccessibilityMode?.isSeeingImpaired(): Boolean = this == AccessibilityMode.Speech

private val gradientListeners = WeakHashMap<View, View.OnLayoutChangeListener>()

/**
 * Paints the big amount with a left-to-right gradient from [start] to [end] in the Otto look;
 * other looks show it in [start].
 */
fun OttoTotalAmountComponent.setGradientStops(showAsOtto: Boolean, @ColorInt start: Int, @ColorInt end: Int) {
    val text = valueTextView
    gradientListeners.remove(text)?.let { text.removeOnLayoutChangeListener(it) }
    if (!showAsOtto) {
        text.paint.shader = null
        text.setTextColor(start)
        return
    }
    // The listener takes its view from the callback: one holding the text view would keep the weak map's key alive.
    val listener = View.OnLayoutChangeListener { view, left, _, right, _, _, _, _, _ ->
        (view as TextView).paint.shader = LinearGradient(0f, 0f, (right - left).toFloat(), 0f, start, end, Shader.TileMode.CLAMP)
        view.invalidate()
    }
    gradientListeners[text] = listener
    text.addOnLayoutChangeListener(listener)
    text.requestLayout()
}
