/*
 * Lets the user pick one of up to three preset tip options, ask for a custom amount, decline,
 * cancel, or choose an accessibility mode. Every tap is sent as an action to the shared
 * TippingViewModel, and the observed state drives what is drawn. ChooseTipping fills the total and
 * binds the preset buttons. ShowAccessibilityModeOptions opens a bottom sheet that has this
 * fragment as its listener. The sheet's callbacks send select or hide actions. The
 * HideAccessibilityModeOptions state that follows a hide is answered at once with ContinueAction,
 * which closes that round trip.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.annotation.SuppressLint
import android.icu.text.PluralRules
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet.AccessibilityListener
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingState
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import app.ui.ext.setVisible
import amountformat.AmountFormatter
import card.reader.AccessibilityMode
import res.R
import res.presetButtonIds
import util.CurrencyPlurals
import util.applyStyle
import util.getColor
import util.getText
import util.getTextSize
import util.showAsOtto
import extensions.isSeeingImpaired
import java.util.Currency
import java.util.Locale
import kotlin.math.pow

/**
 * Implementing AccessibilityListener lets the bottom sheet send the chosen mode and its dismissal
 * back through onOptionSelected and onDismiss.
 */
internal class TipPercentageFragment : Fragment(), AccessibilityListener {

    private val viewModel by activityViewModels<TippingViewModel>()

    private lateinit var toolbar: Toolbar
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var percentagesGrid: ViewGroup
    private lateinit var accessibilityButton: ImageButton
    private lateinit var tippingPresentationArea: View
    private lateinit var tippingTitle: TextView
    private lateinit var helperView: SeeingImpairedHelperView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tipping_choose_percentage, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        totalAmountComponent = view.findViewById(R.id.total)
        percentagesGrid = view.findViewById(R.id.grid_percentage)
        accessibilityButton = view.findViewById(R.id.ic_accessibility)
        tippingPresentationArea = view.findViewById(R.id.presentation_area)
        tippingTitle = view.findViewById(R.id.tipping_title)
        helperView = view.findViewById(R.id.helper_view)
        val noButton: Button = view.findViewById(R.id.no_button)

        tippingPresentationArea.setVisible(!requireContext().theme.showAsOtto())
        accessibilityButton.setVisible(!requireContext().theme.showAsOtto())
        // Unlike the amount screen, the navigation icon is tinted with the primary text color
        // under every theme.
        val colorOnSurface = requireContext().theme.getColor(android.R.attr.textColorPrimary, 0)
        toolbar.navigationIcon?.setTint(colorOnSurface)

        val showAsOtto = requireContext().theme.showAsOtto()
        // The keyline style is applied only when the theme defines ottoKeyline.
        requireContext().theme.getText(R.attr.ottoKeyline)?.let {
            totalAmountComponent.applyStyle(showAsOtto, it)
        }
        if (showAsOtto) {
            noButton.gravity = Gravity.CENTER
            tippingTitle.gravity = Gravity.CENTER
        }

        noButton.setOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.DeclineTippingOffer)
        }

        toolbar.setNavigationOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.CancelAction)
        }

        accessibilityButton.setOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.ShowAvailableAccessibilityModes)
        }

        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingState.ChooseTipping -> showTotals(state)
                is TippingState.ShowAccessibilityModeOptions -> {
                    // A new sheet is built for each ShowAccessibilityModeOptions emission. The
                    // listener is set before show, so callbacks reach this fragment from the
                    // start.
                    AccessibilityBottomSheet.create(state.accessibilityModes)
                        .also { it.setListener(this) }
                        .show(parentFragmentManager, AccessibilityBottomSheet.TAG)
                }
                is TippingState.HideAccessibilityModeOptions ->
                    viewModel.dispatch(TippingViewModel.TippingAction.ContinueAction)
                else -> Unit
            }
        }
    }

    // Spells out the amount with plural-aware string resources; null when the currency or a plural form has none.
    @SuppressLint("NewApi")
    private fun formatAmount(amount: Long, currency: Currency): CharSequence? {
        // The amount is in minor units. With 2 fraction digits divideBy is 100, so 1234 splits
        // into 12 whole units and 34 sub-units. With 0 fraction digits divideBy is 1, and the
        // sub-unit part is always 0.
        val fractionDigits = currency.defaultFractionDigits
        val divideBy = 10.0.pow(fractionDigits.toDouble()).toInt()
        val beforeSeparator = amount / divideBy
        val afterSeparator = amount % divideBy
        return buildString {
            val pluralRules = PluralRules.forLocale(Locale.getDefault())
            // buildString is inline, so this return, and the two below, leave formatAmount itself
            // with null instead of returning a partial string.
            val keys = CurrencyPlurals.resourcesByCurrency()[currency] ?: return null
            // A zero part is skipped. An amount of 0 skips both parts and gives an empty string,
            // not null, so the caller's fallback formatter is not used in that case.
            if (beforeSeparator > 0) {
                // The locale's plural category for the count (for example "one" or "other")
                // selects the string resource. The first map serves whole units and the second
                // serves sub-units. A category with no entry makes the whole result null.
                val keyQuantity: Int = keys.first[pluralRules.select(beforeSeparator.toDouble())] ?: return null
                append(getString(keyQuantity, beforeSeparator.toString()))
            }
            if (afterSeparator > 0) {
                val keyQuantity: Int = keys.second[pluralRules.select(afterSeparator.toDouble())] ?: return null
                append(" ")
                append(getString(keyQuantity, afterSeparator.toString()))
            }
        }
    }

    // Pairs the preset buttons with up to three options, followed by one custom-amount button.
    private fun showPercentageButtons(currency: Currency, parent: ViewGroup, percentagePaymentTipping: List<TippingOption>) {
        // Buttons are taken in presetButtonIds order. Views that are missing or are not
        // PresetPercentageButton are dropped before pairing. At most three options are used, with
        // a null added after them for the custom button. zip stops at the shorter side. So with
        // four buttons and two options, buttons one and two get presets, button three becomes
        // custom, and button four is left untouched.
        presetButtonIds().asSequence()
            .map<Int, View>(parent::findViewById)
            .filterIsInstance<PresetPercentageButton>()
            .zip(percentagePaymentTipping.asSequence().take(3).plus(null))
            .forEach { (button, value) ->
                if (value != null) {
                    // Gives screen readers the option title together with the spelled-out tip
                    // amount, or the formatted amount where the currency has no spelled-out form.
                    val spokenAmount = formatAmount(value.gratuity, currency)
                        ?: AmountFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().format(value.gratuity)
                    button.contentDescription = getString(R.string.accessibility_tipping_percentage_button, value.title, spokenAmount)
                    button.bindPreset(value, currency)
                    button.setOnClickListener {
                        viewModel.dispatch(TippingViewModel.TippingAction.OptionSelected(value))
                    }
                } else {
                    button.contentDescription = getString(R.string.accessibility_tipping_custom_percentage_button)
                    button.showPlaceholder()
                    button.setOnClickListener {
                        viewModel.dispatch(TippingViewModel.TippingAction.CustomOption)
                    }
                }
                // Only paired buttons are made visible. Unpaired ones keep their layout
                // visibility.
                button.visibility = View.VISIBLE
            }
    }

    /**
     * The mode chosen in the bottom sheet is passed on to the view model unchanged.
     */
    override fun onOptionSelected(accessibilityMode: AccessibilityMode) {
        viewModel.dispatch(TippingViewModel.TippingAction.SelectAccessibilityModeAction(accessibilityMode))
    }

    override fun onDismiss() {
        viewModel.dispatch(TippingViewModel.TippingAction.HideAvailableAccessibilityModes)
    }

    private fun showTotals(state: TippingState.ChooseTipping) {
        val formattedPaymentAmount = AmountFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()
            .formatParts(state.total)
        totalAmountComponent.setOttoAmount(formattedPaymentAmount)
        // The hint size comes from the theme's ottoTextHint and falls back to the hint dimension
        // resource. Both are in pixels, so COMPLEX_UNIT_PX keeps the size unscaled.
        totalAmountComponent.secondaryTextBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, requireContext().theme.getTextSize(
            R.attr.ottoTextHint, resources.getDimension(R.dimen.sdk_ui_text_size_hint)))
        // The title sits under the amount in Otto themes and above it otherwise.
        if (requireContext().theme.showAsOtto()) {
            totalAmountComponent.setSecondaryTextBottomText(getString(R.string.tipping_title))
        } else {
            totalAmountComponent.setSecondaryTextTopText(getString(R.string.tipping_title))
        }

        helperView.setVisible(state.accessibilityMode.isSeeingImpaired())
        // Buttons are bound again on every ChooseTipping emission, and each new click listener
        // replaces the old one, so taps always send the latest options.
        showPercentageButtons(state.currency, percentagesGrid, state.options)
    }

    companion object {
        fun newInstance(): TipPercentageFragment = TipPercentageFragment()
    }
}
