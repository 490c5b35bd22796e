package app.cardreader.ui

import amountformat.AmountFormatter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.cardpayment.CardholderPrompt
import app.cardpayment.ChargingState
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import cardreader.feature.R
import cardreader.feature.StringIds
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus

/** Shows the low-battery icon while the reader reports a low level. */
internal fun ImageView.updateBatteryIcon(reader: ReaderDescriptor) {
    isVisible = reader.chargingState == ChargingState.LowLevel
}

/**
 * With a tip chosen (the payment's Failed reader status carries it; its amount is then the total), this view shows the amount before the
 * tip and [tipView] the tip; without one both are hidden.
 */
internal fun TextView.updateGratuity(tipView: TextView, transaction: PaymentTransaction) {
    val tip = (transaction.status as? ReaderStatus.Failed)?.timeoutMillis ?: 0L
    isVisible = tip > 0
    tipView.isVisible = tip > 0
    if (tip <= 0) return
    val formatter = AmountFormatter.Builder().currency(transaction.currency).build()
    text = context.getString(R.string.readerui_gratuity_subtotal, formatter.format(transaction.amount - tip))
    tipView.text = context.getString(R.string.readerui_gratuity_tip, formatter.format(tip))
}

/** Shows the installments line [format] gives for the payment; hidden when it gives none. */
internal fun TextView.updateInstallments(transaction: PaymentTransaction, format: (PaymentTransaction) -> String?) {
    val line = format(transaction)
    text = line
    isVisible = line != null
}

/** What the card holder is asked to do with the card, by the reader's current prompt (any reader). */
internal fun TextView.updateStatus(reader: ReaderDescriptor, transaction: PaymentTransaction) {
    setText(
        when (transaction.verificationMethod) {
            CardholderPrompt.PresentChip -> StringIds.cardPresentInsert
            CardholderPrompt.ScaChallenge -> StringIds.cardPresentScaChallenge
            else -> StringIds.cardPresentTapOrInsert
        }
    )
}
