package com.zalsavel.ui.components.button

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import app.ui.button.ButtonAttributes
import app.ui.button.ButtonSize
import app.ui.button.ButtonVariant
import com.google.android.material.button.MaterialButton
import uikit.R
import app.ui.ext.expandTouchTarget
import app.ui.ext.resetPaintFlags
import app.ui.ext.setUnderline

/**
 * The `OttoButton` class is a custom button implementation that extends `MaterialButton`
 * and adds additional styling and behavior. It provides support for defining button
 * size and style attributes, and applies these attributes to the button and its components.
 *
 * @constructor Creates an `OttoButton` instance with optional attributes and a default style.
 *
 * @param context The `Context` used to access application-specific resources and themes.
 * @param attrs Optional `AttributeSet` for applying custom attributes defined in XML.
 * @param defStyleAttr An optional default style attribute defined in the theme.
 */
class OttoButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

    private lateinit var componentAttributes: ButtonAttributes

    init {
        // Attributes must be read first, because applyAttributes reads the lateinit field.
        readAttributes(attrs)
        applyAttributes()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoButton)
        componentAttributes = ButtonAttributes(typedArray)
    }

    private fun applyAttributes() {
        applySize(componentAttributes.size)
        applyStyle(componentAttributes.variant)
        // Runs after size and style, so its padding and font settings win. Only horizontal padding
        // is replaced, and the current top and bottom padding are kept.
        applyDefaults()

        expandTouchTarget()
    }

    private fun applyDefaults() {
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.otto_button_horizontal_padding)
        val strokeWidth = resources.getDimensionPixelSize(R.dimen.otto_button_stroke_width)
        val fontFamily = ResourcesCompat.getFont(context,
            R.font.otto_button_font
        )

        isAllCaps = false
        isClickable = true
        typeface = fontFamily
        letterSpacing = 0f
        setPadding(horizontalPadding, paddingTop, horizontalPadding, paddingBottom)
        setInsetTop(0)
        setInsetBottom(0)
        setIconPadding(strokeWidth)
        setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START)
        gravity = Gravity.CENTER
        installLayoutListener()
    }

    // Rounds the corners to half the measured height once the first layout pass is done.
    private fun installLayoutListener() {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                setCornerRadius(measuredHeight / 2)
                // The listener removes itself, so this runs only on the first layout. Later height
                // changes don't re-run it.
                removeOnLayoutChangeListener(this)
            }
        })
    }

    fun applyStyle(style: ButtonVariant) {
        setStrokeColor(ResourcesCompat.getColorStateList(resources, style.strokeColor, context.theme))
        backgroundTintList = ResourcesCompat.getColorStateList(resources, style.backgroundTint, context.theme)
        setRippleColor(ResourcesCompat.getColorStateList(resources, style.rippleColor, context.theme))
        setStrokeWidth(
            resources.getDimensionPixelSize(style.strokeWidth)
        )
        setIconTint(ResourcesCompat.getColorStateList(resources, style.iconTint, context.theme))
        setTextColor(ResourcesCompat.getColorStateList(resources, style.textColor, context.theme))

        // Only the two inline variants are underlined. Every other variant goes through
        // refreshPaintFlags instead.
        if (style == ButtonVariant.INLINE || style == ButtonVariant.INLINE_DESTRUCTIVE) {
            setUnderline()
        } else resetPaintFlags()
    }

    fun applySize(size: ButtonSize) {
        minHeight = resources.getDimensionPixelSize(size.minHeight)
        // getDimension already returns pixels, so the size is set in PX to keep it from being
        // scaled a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(size.textSize))
        TextViewCompat.setLineHeight(this, resources.getDimensionPixelSize(size.lineHeight))
    }
}
