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
import amountformat.AmountFormatter
import app.ui.ext.setVisible
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingState
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import gratuity.TransactionValidator
import tipping.R
import java.util.Currency
import java.util.Locale

/**
 * Keypad entry of the tip once the customer accepted the offer: the tip typed so far in the big
 * amount, the total on the pay button, and the validation message of a rejected tip.
 */
internal class TippingAmountFragment : Fragment() {

    private val viewModel by activityViewModels<TippingViewModel>()

    private lateinit var originalAmountText: TextView
    private lateinit var tipAmount: OttoTotalAmountComponent
    private lateinit var errorText: TextView
    private lateinit var payButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tipping_enter_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        originalAmountText = view.findViewById(R.id.amount)
        tipAmount = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)
        payButton = view.findViewById(R.id.pay_button)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.CancelAction)
        }
        payButton.setOnClickListener { viewModel.dispatch(TippingViewModel.TippingAction.PayButtonClicked) }
        view.findViewById<KeypadView>(R.id.keypad_view).apply {
            setExtraKey(KeypadView.ExtraKey.DOUBLE_ZERO)
            setActionKey(KeypadView.ActionKey.BACK)
            setOnInputListener { viewModel.dispatch(TippingViewModel.TippingAction.DigitPressed(it)) }
        }

        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingState.EnteringTipAmount -> {
                    show(state.currency, state.amount, state.gratuity, state.total)
                    errorText.setVisible(false)
                }
                is TippingState.InvalidTipAmount -> {
                    show(state.currency, state.amount, state.gratuity, state.total)
                    showError(state.result, AmountFormatter.Builder().currency(state.currency).locale(Locale.getDefault()).build()
                        .format(TransactionValidator.default().maxAmount(state.amount)))
                }
                else -> Unit
            }
        }
    }

    private fun show(currency: Currency, amount: Long, gratuity: Long, total: Long) {
        val formatter = AmountFormatter.Builder().currency(currency).locale(Locale.getDefault()).build()
        originalAmountText.text = formatter.format(amount)
        tipAmount.setOttoAmount(formatter.formatParts(gratuity))
        payButton.text = getString(R.string.tipping_action_payment_button, formatter.format(total))
    }

    private fun showError(result: TransactionValidator.ValidationResult, maxAmount: CharSequence) {
        errorText.text = when (result) {
            TransactionValidator.ValidationResult.TooLow -> getString(R.string.action_error_minimum_payment)
            TransactionValidator.ValidationResult.TooHigh -> getString(R.string.action_error_exceed_maximum_amount, maxAmount)
            else -> return
        }
        errorText.setVisible(true)
    }

    companion object {
        fun newInstance(): TippingAmountFragment = TippingAmountFragment()
    }
}
