/*
 * Shows the card-reader payment status screen: the amount, installments, the reader battery icon,
 * a status line and, for USD, a terms footer. The enter transition is postponed in onCreate. It is
 * released once an AppList or PlainState event has filled the views, and both events do that
 * through showTransactionInfo. onViewCreated has to run before those events are handled, because
 * it binds the lateinit views they write to. It also applies high-contrast theming, repositions
 * the amount view and sets the guideline ratio.
 */
package app.cardreader.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import app.payment3.CardReaderPayment
import app.cardpayment.EntryMode
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import cardreader.R as ReaderR
import cardreader.feature.R
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.view.ContrastSpinnerView
import theming.ThemeResolver
import theming.ThemeUtils
import amountformat.AmountFormatter
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

class PaymentResultFragment : PaymentFragment2() {

    /** create instance of PaymentResultFragment */
    companion object FragmentFactory : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 = PaymentResultFragment()
    }

    /**
     * These are bound in onViewCreated. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: ViewGroup
    private lateinit var contrastSpinner: ContrastSpinnerView
    private lateinit var amountView: OttoTotalAmountComponent
    private lateinit var installmentsView: TextView
    private lateinit var statusText: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout

    /**
     * Only USD changes the layout here. For any other currency, the footer and icon visibilities
     * stay as the layout and onViewCreated left them.
     */
    private fun updateTermsForCurrency(currency: Currency) {
        // terms are only shown for USD
        if (currency.currencyCode == "USD") {
            with(termsFooter) {
                visibility = View.VISIBLE
                // The link text is inserted as a format argument into the footer string.
                text = getString(R.string.terms_footer_text, getString(R.string.terms_footer_link))
            }
            // payment method icons are shown in the header instead of the footer
            methodsIconHeader.visibility = View.VISIBLE
            methodsIconFooter.visibility = View.GONE
        }
    }

    // moves the amount view down by a fixed top margin in high-contrast mode
    private fun adjustAmountPosition() {
        // the amount view keeps its own layout params after the constraint set is applied
        val amountParams = amountView.layoutParams as ConstraintLayout.LayoutParams
        // Clones the root's current constraints, so applying the set back changes only the amount
        // view's top margin. The root must be a ConstraintLayout, or the cast throws
        // ClassCastException.
        val constraintSet = ConstraintSet()
        constraintSet.clone(root as ConstraintLayout)
        // getDimensionPixelSize converts the dimension resource to whole pixels.
        val margin = requireContext().resources.getDimensionPixelSize(R.dimen.amount_top_margin)
        constraintSet.setMargin(amountView.id, ConstraintSet.TOP, margin)
        constraintSet.applyTo(root as ConstraintLayout)
        amountView.layoutParams = amountParams
    }

    private fun showTransactionInfo(
        transaction: PaymentTransaction,
        reader: ReaderDescriptor
    ) {
        // The battery icon is updated from the reader, and the installments text is updated from
        // the transaction.
        lowBatteryIcon.updateBatteryIcon(reader)
        installmentsView.updateInstallments(transaction) { it.formatQuantityLabel() }
        // The amount is formatted in parts using the transaction's currency and the device's
        // default locale, so separators follow the device setting.
        amountView.setOttoAmount(
            AmountFormatter.Builder()
                .currency(transaction.currency)
                .locale(Locale.getDefault())
                .build()
                .formatParts(transaction.amount)
        )
    }

    override fun onAppList(event: CardReaderPayment.PaymentEventState.AppListEvent) {
        showTransactionInfo(event.paymentTransaction, event.reader)
        statusText.setText(R.string.payment_result_status)
        // Releases the transition postponed in onCreate now that the views hold payment data.
        startPostponedEnterTransition()
    }

    override fun onPlainState(event: CardReaderPayment.PaymentEventState.PlainStateEvent) {
        showTransactionInfo(event.paymentTransaction, event.reader)
        // Contactless entry gets its own status string from the cardreader resources. Every other
        // entry mode shares the generic status string.
        when (event.entryMode) {
            EntryMode.Contactless -> statusText.setText(ReaderR.string.payment_result_status_contactless)
            else -> statusText.setText(R.string.payment_result_status)
        }
        startPostponedEnterTransition()
        // The terms footer is updated only for PlainState events, never for AppList events.
        updateTermsForCurrency(event.paymentTransaction.currency)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // the enter transition starts once the payment info is shown,
        // or after one second at the latest
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.feature_reader_activity_payment_result, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_result_root)
        contrastSpinner = view.findViewById(R.id.contrastSpinner)
        amountView = view.findViewById(R.id.amount)
        installmentsView = view.findViewById(R.id.installments)
        lowBatteryIcon = view.findViewById(R.id.batterystatus)
        statusText = view.findViewById(R.id.status_text)
        termsFooter = view.findViewById(R.id.terms_footer)
        methodsIconHeader = view.findViewById(R.id.methodsIconHeader)
        methodsIconFooter = view.findViewById(R.id.methodsIconFooter)
        // high-contrast mode is read from the theme
        val isHighContrastMode =
            ThemeUtils.isHighContrast(requireContext().theme)
        val accentColor = ThemeResolver.resolveAttribute(
            requireContext().theme,
            R.attr.amountColor
        )
        // When the amountColor attribute does not resolve, the amount view keeps its default
        // styling.
        if (accentColor != null) {
            ThemeUtils.applyTheme(
                view = amountView,
                isHighContrast = isHighContrastMode,
                accentColor = accentColor
            )
        }
        // Both icon rows are hidden here, but a later USD PlainState event sets the header row
        // visible again in updateTermsForCurrency.
        if (isHighContrastMode) {
            methodsIconFooter.visibility = View.GONE
            methodsIconHeader.visibility = View.GONE
            adjustAmountPosition()
        }
        // -1.0f is passed as the default and compared afterwards. The layout's own guideline
        // position is kept unless guidelinePercent returns a different value.
        val ratio = guidelinePercent(
            this,
            -1.0f
        )
        if (ratio != -1.0f) {
            (view.findViewById<View>(R.id.guideline) as Guideline)
                .setGuidelinePercent(ratio)
        }
    }
}
