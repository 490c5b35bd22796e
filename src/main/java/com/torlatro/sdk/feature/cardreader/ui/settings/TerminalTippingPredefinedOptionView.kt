package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import amountformat.AmountFormatter
import terminal.tipping.PredefinedOptionsViewModel.TipMode
import java.util.Currency
import java.util.Locale

// Missing view of the app (written for TerminalTippingPredefinedOptionsFragment); waits in pending/ with PredefinedOptionsViewModel (needs tipping.TippingService).
/**
 * One preset tip of the tipping settings: its position and its value, a percentage or an amount in
 * minor units of the currency.
 */
class TerminalTippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun bind(index: Int, amount: Int, mode: TipMode, currency: Currency) {
        val value = when (mode) {
            TipMode.PERCENT -> "$amount%"
            TipMode.AMOUNT -> AmountFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().format(amount.toLong())
        }
        text = "$index. $value"
    }
}
