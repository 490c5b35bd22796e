/*
 * Runs a tipping screen where the user sets a tip either as a percentage (tab 0) or as an amount
 * (tab 1), using a keypad, minus and plus buttons and the tabs. Every input is forwarded unchanged
 * to the activity-scoped TippingViewModel as a dispatched action, and the fragment does no tip
 * arithmetic itself. The screen is redrawn only from the view model's observed state. Two render
 * methods handle the percent states and select tab 0, and two handle the amount states and select
 * tab 1. Selecting a tab can dispatch a switch action back to the view model. Views must be bound
 * in onViewCreated before the observer is registered, because every render method reads the
 * lateinit fields.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.ui.attrs2.Alignment
import app.ui.ext.setVisible
import com.google.android.material.tabs.TabLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import extensions.getColorFromResource
import extensions.isSeeingImpaired
import extensions.setGradientStops
import amountformat.AmountFormatter
import keypad.KeypadDigit as KeypadInput
import gratuity.TransactionValidator
import tipping.R
import util.getColor
import util.showAsOtto
import java.util.Locale

/**
 * Fragment whose only mutable state of its own is the hintShown flag; all tip values come from the
 * view model's state objects.
 */
@Suppress("TooManyFunctions")
internal class TippingFragment : Fragment() {

    companion object {

        /**
         * Factory that takes no arguments, so the fragment carries no Bundle and reads everything
         * from the shared view model.
         */
        fun createFragment(): TippingFragment = TippingFragment()
    }

    /**
     * The tab order is fixed by the layout: the render methods and the listener assume tab 0 is
     * percent and tab 1 is amount.
     */
    private lateinit var tabLayout: TabLayout
    private lateinit var originalAmountText: TextView
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var errorText: TextView
    private lateinit var payButton: Button
    private lateinit var presentationArea: View
    private lateinit var toolbar: Toolbar
    private lateinit var helperView: SeeingImpairedHelperView

    /**
     * Set after the first seeing-impaired percent-entry render, so the keypad hint is announced
     * once per fragment instance. Later renders announce the value instead. It is not saved to the
     * Bundle, so a recreated fragment announces the hint again.
     */
    private var hintShown = false

    /**
     * Scoped to the activity, so the state and pending actions outlive this fragment's view and
     * are shared with anything else in the same activity using TippingViewModel.
     */
    private val viewModel: TippingViewModel by activityViewModels()
    /**
     * Held as one instance so the same listener object is registered on the TabLayout.
     */
    private val tabListener = TabSelectionListener()

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayout = view.findViewById(R.id.tab_layout)
        originalAmountText = view.findViewById(R.id.amount)
        totalAmountComponent = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)
        toolbar = view.findViewById(R.id.toolbar)
        presentationArea = view.findViewById(R.id.info_area)
        // The info area is shown only when the theme's showAsOtto() is false.
        presentationArea.setVisible(!requireContext().theme.showAsOtto())
        helperView = view.findViewById(R.id.helper_text)
        val minusButton: View = view.findViewById(R.id.minus_button)
        val plusButton: View = view.findViewById(R.id.plus_button)
        payButton = view.findViewById(R.id.pay_button)

        val keypad = view.findViewById<KeypadView>(R.id.keypad_view)

        toolbar.setNavigationOnClickListener(::onToolbarNavigate)
        // The keypad gets a double-zero extra key and a back action key, and each press reaches
        // the view model as a DigitPressed action.
        keypad.setExtraKey(KeypadView.ExtraKey.DOUBLE_ZERO)
        keypad.setActionKey(KeypadView.ActionKey.BACK)
        keypad.setOnInputListener(::onKeypadInput)

        payButton.setOnClickListener(::onPayClicked)
        tabLayout.addOnTabSelectedListener(tabListener)
        minusButton.setOnClickListener(::onMinusClicked)
        plusButton.setOnClickListener(::onPlusClicked)

        val iconTint = requireContext().theme.getColor(android.R.attr.textColorPrimary, 0)
        toolbar.navigationIcon?.setTint(iconTint)

        val colorStart = requireContext().theme.getColorFromResource(R.attr.ottoAmountGradientStart)
        val colorEnd = requireContext().theme.getColorFromResource(R.attr.ottoAmountGradientEnd)

        // Gradient stops are applied only when both theme attributes resolve to a colour; if
        // either is null, this code leaves the component's colouring untouched.
        if (colorStart != null && colorEnd != null) {
            totalAmountComponent.setGradientStops(
                requireContext().theme.showAsOtto(),
                colorStart,
                colorEnd,
            )
        }

        // Observing with viewLifecycleOwner ties the subscription to the view, so renders stop
        // when the view is destroyed. Any state other than these four leaves the screen as it was.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingViewModel.TippingState.EnteringCustomPercentOption -> renderAmountEntry(state)
                is TippingViewModel.TippingState.NotValidCustomPercentOption -> renderPercentEntry(state)
                is TippingViewModel.TippingState.EnteringCustomAmountOption -> renderCalculated(state)
                is TippingViewModel.TippingState.NotValidCustomAmountOption -> renderAmountError(state)
                else -> Unit
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        R.layout.fragment_tipping,
        container,
        false
    )

    /**
     * The unused View parameter lets the method be passed as a click-listener reference; like the
     * other handlers, it only dispatches an action.
     */
    private fun onToolbarNavigate(view: View) {
        viewModel.dispatch(TippingViewModel.TippingAction.CancelAction)
    }

    private fun onKeypadInput(input: KeypadInput) {
        viewModel.dispatch(TippingViewModel.TippingAction.DigitPressed(input))
    }

    private fun onPayClicked(view: View) {
        viewModel.dispatch(TippingViewModel.TippingAction.PayButtonClicked)
    }

    private fun onMinusClicked(view: View) {
        viewModel.dispatch(TippingViewModel.TippingAction.MinusButtonClicked)
    }

    private fun onPlusClicked(view: View) {
        viewModel.dispatch(TippingViewModel.TippingAction.PlusButtonClicked)
    }

    /**
     * Draws the amount-entry state. The original amount and the total always use the full money
     * formatter, while the gratuity formatter also gets hideDecimals() when isCustomAmount is
     * false.
     */
    private fun renderCalculated(
        tippingState: TippingViewModel.TippingState.EnteringCustomAmountOption
    ) {
        val moneyFormatter = AmountFormatter.Builder()
            .currency(tippingState.currency)
            .locale(Locale.getDefault())
            .build()

        val amountFormatterBuilder = AmountFormatter.Builder()
            .currency(tippingState.currency)
            .locale(Locale.getDefault())
        val amountFormatter = if (tippingState.isCustomAmount) {
            amountFormatterBuilder
        } else {
            amountFormatterBuilder.hideDecimals()
        }.build()

        helperView.setVisible(tippingState.accessibilityMode.isSeeingImpaired())
        originalAmountText.text = moneyFormatter.format(tippingState.amount)
        totalAmountComponent.setOttoAmount(amountFormatter.formatParts(tippingState.gratuity))
        errorText.visibility = View.GONE
        // If tab 0 was selected, this fires onTabSelected and dispatches SwitchToAmount. If tab 1
        // is already selected, TabLayout reports a reselection, which the listener ignores, so
        // re-rendering the same state sends nothing back.
        tabLayout.selectTab(tabLayout.getTabAt(1))

        // Despite its name, tipString holds the formatted total, not the gratuity; it fills the
        // pay button's label.
        val tipString = moneyFormatter
            .format(tippingState.total)
            .toString()

        payButton.text = getString(R.string.tipping_action_payment_button, tipString)
        // The content description repeats the visible label, so screen readers read the same
        // payment text.
        payButton.contentDescription = getString(R.string.tipping_action_payment_button, tipString)

        // For seeing-impaired users, the announcement combines the gratuity (formatted as
        // displayed) with the total.
        if (tippingState.accessibilityMode.isSeeingImpaired()) {
            val description = getString(
                R.string.tipping_seeing_impaired_original_value_with_tip,
                amountFormatter.format(tippingState.gratuity),
                tipString,
            )

            helperView.announce(tippingState.amount, description)
        }
    }

    /**
     * Draws the percent-entry state: the gratuity's toString() goes in the value slot with a
     * literal "%" placed after it. For example, a gratuity of 15 reads as 15 then %.
     */
    private fun renderAmountEntry(
        tippingState: TippingViewModel.TippingState.EnteringCustomPercentOption
    ) {
        val moneyFormatter = AmountFormatter.Builder()
            .currency(tippingState.currency)
            .locale(Locale.getDefault())
            .build()

        helperView.setVisible(tippingState.accessibilityMode.isSeeingImpaired())
        originalAmountText.text = moneyFormatter.format(tippingState.amount)
        originalAmountText.contentDescription = moneyFormatter.format(tippingState.amount)
        totalAmountComponent.setValueText(tippingState.gratuity.toString())
        totalAmountComponent.setAmountText("%")
        totalAmountComponent.setAmountCurrencyPosition(Alignment.END)
        errorText.visibility = View.GONE
        // Selecting tab 0 dispatches SwitchToPercent only when the amount tab was selected before;
        // see the note on the amount render.
        tabLayout.selectTab(tabLayout.getTabAt(0))
        val tipString = moneyFormatter
            .format(tippingState.total)
            .toString()

        payButton.text = getString(R.string.tipping_action_payment_button, tipString)
        payButton.contentDescription = getString(R.string.tipping_action_payment_button, tipString)

        if (tippingState.accessibilityMode.isSeeingImpaired()) {
            // On the first seeing-impaired render only the keypad hint is spoken; every later
            // render speaks the percentage and total.
            if (!hintShown) {
                helperView.announce(tippingState.amount, getString(R.string.tipping_seeing_impaired_inactive_keypad_hint))
                hintShown = true
            } else {
                val percentageValue = getString(R.string.tipping_seeing_impaired_percent_value, tippingState.gratuity.toString())
                val description = getString(R.string.tipping_seeing_impaired_original_value_with_tip, percentageValue, tipString)
                helperView.announce(tippingState.amount, description)
            }
        }
    }

    /**
     * Draws an invalid amount. Unlike the entry render, it leaves the helper view's visibility and
     * the error text's current visibility untouched unless a message is produced.
     */
    private fun renderAmountError(
        tippingState: TippingViewModel.TippingState.NotValidCustomAmountOption
    ) {
        val moneyFormatter = AmountFormatter.Builder()
            .currency(tippingState.currency)
            .locale(Locale.getDefault())
            .build()

        val amountFormatterBuilder = AmountFormatter.Builder()
            .currency(tippingState.currency)
            .locale(Locale.getDefault())
        val amountFormatter = if (tippingState.isCustomAmount) {
            amountFormatterBuilder
        } else {
            amountFormatterBuilder.hideDecimals()
        }.build()

        originalAmountText.text = moneyFormatter.format(tippingState.amount)
        totalAmountComponent.setOttoAmount(amountFormatter.formatParts(tippingState.gratuity))

        // Only TooLow and TooHigh produce a message. TooHigh formats the validator's maxAmount for
        // the original amount with the gratuity formatter, so it loses decimals whenever
        // isCustomAmount is false.
        val description: String? = when (tippingState.result) {
            TransactionValidator.ValidationResult.TooLow -> getString(R.string.action_error_minimum_payment)
            TransactionValidator.ValidationResult.TooHigh -> {
                getString(
                    R.string.action_error_exceed_maximum_amount,
                    amountFormatter.format(TransactionValidator.default().maxAmount(tippingState.amount)),
                )
            }
            else -> null
        }

        // The error text, the switch to tab 1 and the announcement all happen only when a message
        // exists; any other result leaves the previous error text showing.
        description?.let {
            errorText.text = it
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(1))
            if (tippingState.accessibilityMode.isSeeingImpaired()) {
                helperView.announce(tippingState.amount, it)
            }
        }

        val tipString = moneyFormatter.format(tippingState.total).toString()

        payButton.text = getString(R.string.tipping_action_payment_button, tipString)
        payButton.contentDescription = getString(R.string.tipping_action_payment_button, tipString)
    }

    /**
     * Draws an invalid percentage the same way as the percent-entry render, but adds the
     * validation message and never touches the helper view's visibility.
     */
    private fun renderPercentEntry(
        tippingState: TippingViewModel.TippingState.NotValidCustomPercentOption
    ) {
        val moneyFormatter = AmountFormatter.Builder()
            .currency(tippingState.currency)
            .locale(Locale.getDefault())
            .build()

        originalAmountText.text = moneyFormatter.format(tippingState.amount)
        originalAmountText.contentDescription = moneyFormatter.format(tippingState.amount)
        totalAmountComponent.setValueText(tippingState.gratuity.toString())
        totalAmountComponent.setAmountText("%")
        totalAmountComponent.setAmountCurrencyPosition(Alignment.END)

        val tipString = moneyFormatter.format(tippingState.total).toString()
        payButton.text = getString(R.string.tipping_action_payment_button, tipString)
        payButton.contentDescription = getString(R.string.tipping_action_payment_button, tipString)

        val description = when (tippingState.result) {
            TransactionValidator.ValidationResult.TooLow -> getString(R.string.action_error_minimum_payment)
            TransactionValidator.ValidationResult.TooHigh -> {
                // The maximum is the default validator's maxPercent with "%" appended, not a
                // currency amount.
                getString(R.string.action_error_exceed_maximum_percentage, TransactionValidator.default().maxPercent.toString() + "%")
            }
            else -> null
        }

        // As with amounts, only a message selects tab 0 and makes the error visible, and it is
        // announced only in seeing-impaired mode.
        description?.let {
            errorText.text = it
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(0))
            if (tippingState.accessibilityMode.isSeeingImpaired()) {
                helperView.announce(tippingState.amount, it)
            }
        }
    }

    // Tab 0 is the percent tab, tab 1 the amount tab.
    private inner class TabSelectionListener : TabLayout.OnTabSelectedListener {
        /**
         * Restores the plain title as the tab's content description, so only the selected tab is
         * read with its "selected" wording.
         */
        override fun onTabUnselected(tab: TabLayout.Tab?) {
            if (tab == null) return
            when (tab.position) {
                0 -> {
                    tab.view.contentDescription = getString(R.string.tipping_action_percent_title)
                }
                1 -> {
                    tab.view.contentDescription = getString(
                        R.string.tipping_action_amount_title
                    )
                }
            }
        }

        /**
         * Besides updating the description, selecting a tab tells the view model to switch modes;
         * tabs at positions other than 0 and 1 are ignored.
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab == null) return
            when (tab.position) {
                0 -> {
                    tab.view.contentDescription = getString(R.string.tipping_action_percent_selected_title)
                    viewModel.dispatch(TippingViewModel.TippingAction.SwitchToPercent)
                }
                1 -> {
                    tab.view.contentDescription = getString(R.string.tipping_action_amount_selected_title)
                    viewModel.dispatch(TippingViewModel.TippingAction.SwitchToAmount)
                }
            }
        }

        /**
         * Reselection does nothing, so the render methods' selectTab calls on an already selected
         * tab cause no extra dispatch.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) = Unit
    }
}
