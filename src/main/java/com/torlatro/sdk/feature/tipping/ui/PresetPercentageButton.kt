/*
 * Builds a vertical, centered compound button that shows a tip preset's percentage title above its
 * formatted amount, or a placeholder text on its own. The init block inflates its layout into this
 * view and applies the theme's preset background when the attribute resolves. showPlaceholder and
 * bindPreset each take the text size from a theme attribute, falling back to a dimension resource,
 * and each sets the amount view's visibility. This lets the same button switch between both modes
 * any number of times.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import amountformat.AmountFormatter
import app.theme.ThemeAttributes
import tipping.R
import java.util.Currency
import java.util.Locale

internal class PresetPercentageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val percentageText: TextView
    private val amountText: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        View.inflate(context, R.layout.preset_percentage_button, this)

        percentageText = findViewById(R.id.percentage_text)
        amountText = findViewById(R.id.amount_text)

        val outValue: Int? =
            ThemeAttributes.resolveResourceId(context.theme, R.attr.presetButtonBackground)
        // Null means the theme does not resolve the attribute, and the background is then left as
        // it is.
        if (outValue != null) {
            setBackgroundResource(outValue)
        }
    }

    /**
     * Shows the placeholder text and hides the amount.
     */
    internal fun showPlaceholder() {
        percentageText.setText(R.string.preset_button_placeholder)
        // Sizes in pixels because getDimension already returns pixels, and the themed value is
        // applied in the same unit.
        percentageText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ThemeAttributes.resolveDimension(
                context.theme,
                R.attr.presetButtonPlaceholderTextSize,
                resources.getDimension(R.dimen.preset_button_placeholder_text_size)
            )
        )
        // GONE removes the amount from the layout so that the placeholder sits alone in the
        // center.
        amountText.visibility = GONE
    }

    /**
     * Binds a preset option with percentage title and amount.
     */
    internal fun bindPreset(option: TippingViewModel.TippingOption, currency: Currency) {
        percentageText.text = option.title
        percentageText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ThemeAttributes.resolveDimension(
                context.theme,
                R.attr.presetButtonPercentageTextSize,
                resources.getDimension(R.dimen.preset_button_percentage_text_size)
            )
        )
        // Visibility is restored explicitly because an earlier showPlaceholder may have hidden the
        // amount.
        amountText.visibility = VISIBLE
        // A new formatter is built on each bind with the given currency and the current default
        // locale, so the symbol and separators follow the device locale at bind time.
        val formatted = AmountFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().format(option.amount).toString()
        amountText.text = formatted
    }
}
