package com.zalsavel.ui.components.totalamount

import amount.OttoAmount
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Space
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import app.ui.attrs2.Alignment
import app.ui.attrs2.InteractionMode
import app.ui.attrs2.StyledAttributes
import app.ui.ext.expandTouchTargetNow
import app.ui.ext.setVisible
import resources.R

/**
 * Each step in init needs the one before it. The attributes must be read before applyAttributes
 * uses them, and every view getter below calls findViewById, so the views exist only after
 * inflateLayout.
 */
class OttoTotalAmountComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var componentAttributesTotal: StyledAttributes
    private var customLayoutTopView: View? = null
    private var customLayoutBottomView: View? = null

    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    /** Invisible copy of the currency on the left, balancing the right currency */
    private val currencyLeftSpaceView: AppCompatTextView
        get() = findViewById(R.id.amount_currency_text_view_left_space)

    /** Invisible copy of the currency on the right, balancing the left currency */
    private val currencyRightSpaceView: AppCompatTextView
        get() = findViewById(R.id.amount_currency_text_view_right_space)

    /** Space sized to the width of the amount value */
    private val valueSpaceView: Space
        get() = findViewById(R.id.amount_value_space)

    /** Counter weight space, visible when [InteractionMode.INTERACTIVE] */
    private val counterWeightSpaceView: Space
        get() = findViewById(R.id.counter_weight)

    /** Currency symbol left, visible when [Alignment.START] */
    val currencyLeftTextView: AppCompatTextView
        get() = findViewById(R.id.amount_currency_text_view_left)

    /** Currency symbol right, visible when [Alignment.END] */
    val currencyRightTextView: AppCompatTextView
        get() = findViewById(R.id.amount_currency_text_view_right)

    /** Currency view group */
    val currencyViewGroup: ConstraintLayout
        get() = findViewById(R.id.amount_currency_view_group)

    /** Bottom secondary button*/
    val secondaryButtonBottom: AppCompatButton
        get() = findViewById(R.id.amount_secondary_button_view_bottom)

    /** Top secondary button*/
    val secondaryButtonTop: AppCompatButton
        get() = findViewById(R.id.amount_secondary_button_view_top)

    /** Bottom secondary text */
    val secondaryTextBottom: AppCompatTextView
        get() = findViewById(R.id.amount_secondary_text_view_bottom)

    /** Top secondary text */
    val secondaryTextTop: AppCompatTextView
        get() = findViewById(R.id.amount_secondary_text_view_top)

    /** Bottom secondary view */
    val secondaryViewBottom: LinearLayoutCompat
        get() = findViewById(R.id.amount_secondary_view_bottom)

    /** Top secondary view */
    val secondaryViewTop: LinearLayoutCompat
        get() = findViewById(R.id.amount_secondary_view_top)

    /** Amount value */
    val valueTextView: AppCompatTextView
        get() = findViewById(R.id.amount_value_text_view)

    /** Back button*/
    val backButton: AppCompatImageView
        get() = findViewById(R.id.back_button)

    /** Sets the content description for the currency */
    fun setCurrencyDescription(description: String?) {
        currencyLeftTextView.contentDescription = description
        currencyRightTextView.contentDescription = description
    }

    /** Sets the position of the currency */
    fun setAmountCurrencyPosition(amountCurrencyPosition: Alignment) {
        // The alignment is written back into the styled attributes so they keep matching what is
        // shown.
        componentAttributesTotal.alignment = amountCurrencyPosition
        // INVISIBLE keeps a view's width in the layout while GONE takes none. So the visible
        // symbol takes up space on the chosen side and its hidden copy of the same width on the
        // other side, which keeps the amount centred.
        when (amountCurrencyPosition) {
            Alignment.START -> {
                currencyLeftTextView.visibility = View.VISIBLE
                currencyRightTextView.visibility = View.GONE
                currencyRightSpaceView.visibility = View.INVISIBLE
                currencyLeftSpaceView.visibility = View.GONE
            }
            Alignment.END -> {
                currencyLeftTextView.visibility = View.GONE
                currencyRightTextView.visibility = View.VISIBLE
                currencyRightSpaceView.visibility = View.GONE
                currencyLeftSpaceView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Sets the currency symbol.
     */
    fun setAmountText(amountText: String?) {
        // The hidden copies get the same text as the visible symbols so their widths stay equal.
        currencyLeftTextView.text = amountText
        currencyRightTextView.text = amountText
        currencyLeftSpaceView.text = amountText
        currencyRightSpaceView.text = amountText
    }

    /**
     * Sets the content description for the currency view group.
     */
    fun setCurrencyViewDescription(description: String?) {
        currencyViewGroup.contentDescription = description
    }

    /**
     * Sets the content description for secondary button on the bottom
     */
    fun setSecondaryButtonBottomDescription(description: String?) {
        secondaryButtonBottom.contentDescription = description
    }

    /**
     * Sets the content description for secondary button on the top
     */
    fun setSecondaryButtonTopDescription(description: String?) {
        secondaryButtonTop.contentDescription = description
    }

    /**
     * Sets the content description for secondary text on the bottom
     */
    fun setSecondaryTextBottomDescription(description: String?) {
        secondaryTextBottom.contentDescription = description
    }

    /**
     * Sets the content description for secondary text on the top
     */
    fun setSecondaryTextTopDescription(description: String?) {
        secondaryTextTop.contentDescription = description
    }

    /** Sets the secondary view on the bottom. */
    fun setCustomLayoutBottom(@LayoutRes customLayoutBottom: Int?) {
        // A null id or Resources.ID_NULL (0) leaves the view as it is. Each valid call adds
        // another inflated child to the container and never removes earlier ones.
        customLayoutBottom
            ?.takeIf { it != Resources.ID_NULL }
            ?.let { customLayoutId ->
                customLayoutBottomView = LayoutInflater.from(context).inflate(customLayoutId, secondaryViewBottom)
                secondaryViewBottom.setVisible(true)
            }
    }

    /** Sets the secondary view on the top. */
    fun setCustomLayoutTop(@LayoutRes customLayoutTop: Int?) {
        customLayoutTop
            ?.takeIf { it != Resources.ID_NULL }
            ?.let { customLayoutId ->
                customLayoutTopView = LayoutInflater.from(context).inflate(customLayoutId, secondaryViewTop)
                secondaryViewTop.setVisible(true)
            }
    }

    /**
     * Sets the content description for value text
     */
    fun setValueDescription(description: String?) {
        valueTextView.contentDescription = description
    }

    /**
     * Sets the content description for the back button
     */
    fun setBackButtonDescription(description: String?) {
        backButton.contentDescription = description
    }

    /**
     * Sets the total amount with the corresponding currency.
     */
    fun setOttoAmount(ottoAmount: OttoAmount) {
        val alignment = ottoAmount.alignment
        var currency = ottoAmount.currency
        var amount = ottoAmount.amount

        // The minus sign goes before whichever part is shown first. START with currency "$" and
        // amount "10" shows "-$" "10". END with "kr" shows "-10" "kr".
        if (ottoAmount.isNegative) {
            when (ottoAmount.alignment) {
                Alignment.START -> {
                    currency = "-${ottoAmount.currency}"
                    amount = ottoAmount.amount
                }
                Alignment.END -> {
                    currency = ottoAmount.currency
                    amount = "-${ottoAmount.amount}"
                }
            }

        }

        setAmountCurrencyPosition(alignment)
        setAmountText(currency)
        setValueText(amount)
    }

    /**
     * Sets the bottom secondary button text.
     *
     * Button is hidden if the text is null or empty.
     * Expands touch target.
     */
    fun setSecondaryButtonBottomText(text: String?) {
        secondaryButtonBottom.text = text
        secondaryButtonBottom.setVisible(!text.isNullOrEmpty())
        expandTouchTargetNow(secondaryButtonBottom)
    }

    /**
     * Sets the top secondary button text.
     *
     * Button is hidden if the text is null or empty.
     * Expands touch target.
     */
    fun setSecondaryButtonTopText(text: String?) {
        secondaryButtonTop.text = text
        secondaryButtonTop.setVisible(!text.isNullOrEmpty())
        expandTouchTargetNow(secondaryButtonTop)
    }

    /**
     * Sets the bottom secondary text.
     *
     * The text view is hidden if the text is null or empty.
     * */
    fun setSecondaryTextBottomText(text: String?) {
        secondaryTextBottom.text = text
        secondaryTextBottom.setVisible(!text.isNullOrEmpty())
    }

    /**
     * Sets the bottom secondary text color.
     *
     * The color is ignored if it is 0.
     * */
    fun setSecondaryTextBottomColor(@ColorInt textColor: Int) {
        // Color.TRANSPARENT is 0, so 0 means "no color given" and a fully transparent color cannot
        // be set here.
        textColor
            .takeIf { it != Color.TRANSPARENT }
            ?.let { secondaryTextBottom.setTextColor(textColor) }
    }

    /**
     * Sets the top secondary text.
     *
     * The text view is hidden if the text is null or empty.
     * */
    fun setSecondaryTextTopText(text: String?) {
        secondaryTextTop.text = text
        secondaryTextTop.setVisible(!text.isNullOrEmpty())
    }

    /**
     * Sets the top secondary text color.
     *
     * The color is ignored if it is 0.
     * */
    fun setSecondaryTextTopColor(@ColorInt textColor: Int) {
        textColor
            .takeIf { it != Color.TRANSPARENT }
            ?.let { secondaryTextTop.setTextColor(textColor) }
    }

    /**
     * Sets the value and currency text color.
     *
     * The color is ignored if it is 0.
     * */
    fun setValueColor(@ColorInt textColor: Int) {
        // Only the visible currency views get the color; the hidden copies are never drawn.
        textColor
            .takeIf { it != Color.TRANSPARENT }
            ?.let {
                valueTextView.setTextColor(textColor)
                currencyLeftTextView.setTextColor(textColor)
                currencyRightTextView.setTextColor(textColor)
            }
    }

    /** Sets the type of of the component. */
    fun setAmountType(amountType: InteractionMode) {
        componentAttributesTotal.interactionMode = amountType
        when (amountType) {
            InteractionMode.STATIC -> {
                backButton.visibility = View.GONE
                counterWeightSpaceView.visibility = View.GONE
            }
            InteractionMode.INTERACTIVE -> {
                backButton.visibility = View.VISIBLE
                counterWeightSpaceView.visibility = View.VISIBLE
            }
        }
    }

    /** Sets the amount value. */
    fun setValueText(text: String?) {
        // Each call registers a new listener. Each listener removes itself after its first layout
        // pass.
        with(valueTextView) {
            setText(text)

            // Use ViewTreeObserver and GlobalLayoutListener to get valueTextView width,
            // since this needs to be done when all views are measured and inflated.
            viewTreeObserver.addOnGlobalLayoutListener(ValueWidthListener(this, this@OttoTotalAmountComponent))
        }
    }

    /**
     * Applies the style from [R.styleable.OttoTotalAmountComponent].
     */
    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoTotalAmountComponent
        )
        componentAttributesTotal = StyledAttributes(typedArray)
    }

    /** Inflates the ottoTotalAmount layout resource in this class. */
    private fun inflateLayout(context: Context) {
        View.inflate(context, R.layout.ottoTotalAmount, this)
    }

    /** Applies the styled attributes onto the inflated layout. */
    private fun applyAttributes() {
        // setValueText comes first so its listener is registered before the first layout.
        setValueText(componentAttributesTotal.primaryLabel)
        setAmountType(componentAttributesTotal.interactionMode)
        setAmountText(componentAttributesTotal.secondaryLabel)
        setAmountCurrencyPosition(componentAttributesTotal.alignment)
        setValueColor(componentAttributesTotal.primaryColor)

        // The secondary text and button setters must run before updatePaddings, because it reads
        // the visibility they set.
        setCustomLayoutTop(componentAttributesTotal.leadingResId)
        setSecondaryTextTopText(componentAttributesTotal.tertiaryLabel)
        setSecondaryTextTopColor(componentAttributesTotal.secondaryColor)
        setSecondaryButtonTopText(componentAttributesTotal.quaternaryLabel)
        setCustomLayoutBottom(componentAttributesTotal.trailingResId)
        setSecondaryTextBottomText(componentAttributesTotal.hintLabel)
        setSecondaryTextBottomColor(componentAttributesTotal.tertiaryColor)
        setSecondaryButtonBottomText(componentAttributesTotal.subHintLabel)

        setValueDescription(componentAttributesTotal.headerText)
        setCurrencyDescription(componentAttributesTotal.footerText)
        setSecondaryTextTopDescription(componentAttributesTotal.detailText)
        setSecondaryButtonTopDescription(componentAttributesTotal.accentText)
        setSecondaryTextBottomDescription(componentAttributesTotal.captionText)
        setSecondaryButtonBottomDescription(componentAttributesTotal.iconText)
        setBackButtonDescription(componentAttributesTotal.badgeText)
        setCurrencyViewDescription(componentAttributesTotal.valueText)

        // Padding is only set here, during construction. Later calls to the secondary setters do
        // not update it.
        updatePaddings()

        applyDensityAdjustments()
    }

    /** On ldpi, mdpi and hdpi screens, auto-sizes the value text and shrinks the currency text. */
    private fun applyDensityAdjustments() {

        val densityDpi = resources.displayMetrics.densityDpi

        // Only the ldpi, mdpi and hdpi buckets are adjusted. Every other density keeps the sizes
        // from the layout.
        when (densityDpi) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH -> {

                // The minimum and maximum auto-size bounds come from these dimensions as named.
                val minTextSize = resources.getDimensionPixelSize(R.dimen.smallPaddingStart)
                val maxTextSize = resources.getDimensionPixelSize(R.dimen.smallPaddingTop)
                // Auto-sizing steps in 1 px increments between the two bounds.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    valueTextView,
                    minTextSize,
                    maxTextSize,
                    1,
                    TypedValue.COMPLEX_UNIT_PX
                )

                val textSize = resources.getDimension(R.dimen.amountTextSize)
                currencyLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                currencyRightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                // The hidden copies get the same size as the symbols so their widths still match.
                currencyLeftSpaceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                currencyRightSpaceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
        }
    }

    /** Updates the paddings on the components. */
    private fun updatePaddings() {
        // Extra bottom padding is added only when both the text and the button are visible, which
        // separates them.
        if (secondaryTextTop.isVisible && secondaryButtonTop.isVisible) {
            val paddingBottom = resources.getDimensionPixelSize(R.dimen.secondaryPaddingBottom)
            secondaryTextTop.setPadding(0, 0, 0, paddingBottom)
        }
        if (secondaryTextBottom.isVisible && secondaryButtonBottom.isVisible) {
            val paddingBottom = resources.getDimensionPixelSize(R.dimen.secondaryPaddingBottom)
            secondaryTextBottom.setPadding(0, 0, 0, paddingBottom)
        }
    }

    /** GlobalLayoutListener that sizes the value space to the width of the value text once laid out */
    private class ValueWidthListener(
        private val view: AppCompatTextView,
        private val component: OttoTotalAmountComponent
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Remove listener, otherwise it will be invoked on every frame
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            view.invalidate()
            view.requestLayout()
            val bounds = Rect()
            val paint = view.paint
            // The measured width uses the paint's current text size, so it reflects any
            // auto-sizing already applied.
            paint.getTextBounds(view.text.toString(), 0, view.text.length, bounds)
            // An empty value gives empty bounds, so the space's width becomes 0.
            component.valueSpaceView.layoutParams.width = bounds.width()
        }
    }
}
