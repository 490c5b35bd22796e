/*
 * Shows a payment failure: onError picks the icon and gradient by error type, fills in the title
 * and message, and then starts the enter transition postponed in onCreate. When the launching
 * intent carries a card-payment action whose transaction reference has customer-facing metadata,
 * the close button is hidden. In that case a main-thread Handler finishes the activity three
 * seconds after the view is created instead.
 */
package app.cardreader.ui

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import cardreader.R
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount
import app.payment3.CardReaderPayment.PaymentEventState
import theming.resolveAttr
import java.util.concurrent.TimeUnit

class PaymentErrorFragment : PaymentFragment2() {

    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var errorViewGradient: ImageView
    private lateinit var errorIcon: ImageView

    /**
     * Runs on the main looper. The only message it acts on finishes the activity, and returning
     * true marks every message as handled, including unknown ones.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            MSG_CLOSE_SDK -> activity?.finish()
            // We can safely ignore any unknown messages
        }
        return@Handler true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_payment_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        errorTitle = view.findViewById(R.id.error_title)
        errorMessage = view.findViewById(R.id.error_message)
        errorViewGradient = view.findViewById(R.id.error_gradient)
        errorIcon = view.findViewById(R.id.error_icon)
        view.findViewById<Button>(R.id.error_close_button).apply {
            setOnClickListener(::onCloseClick)
            // Hide the SDK close button for customer facing transactions
            isVisible = !hasCustomerFacingTransaction()
        }

        // Perform self closing checks
        if (hasCustomerFacingTransaction()) {
            // The delayed message fires 3000 ms later whether or not onError has run yet. The
            // Handler null-checks activity because the fragment may be detached by then.
            handler.sendEmptyMessageDelayed(MSG_CLOSE_SDK, CLOSE_SDK_DELAY)
        }
    }

    /**
     * True only when the intent's action extra is a CardAction.CardPayment and its transaction
     * reference has a value under customer_facing_transaction. A missing extra, another action
     * type or a missing key all give false.
     */
    private fun hasCustomerFacingTransaction(): Boolean {
        val action: CardAction.CardPayment? =
            requireActivity().intent.getParcelableExtra<Parcelable>("TorlatroSDKActivity::Action") as? CardAction.CardPayment
        return action?.transactionReference()?.getMetadataValue("customer_facing_transaction") != null
    }

    private fun onCloseClick(view: View) {
        requireActivity().finish()
    }

    override fun onError(state: PaymentEventState.FailedEvent) {
        val error = state.failedTransaction
        // Initialization failures show the gradient and a fixed invalid icon. Every other error
        // hides the gradient and takes its icon from the theme, leaving the icon unchanged if the
        // attribute does not resolve.
        if (error is PaymentError.InitializationFailedError) {
            errorViewGradient.isVisible = true
            errorIcon.setImageResource(R.drawable.zsdk_icon_invalid)
        } else {
            errorViewGradient.isVisible = false
            context?.theme?.let { theme ->
                theme.resolveAttr(R.attr.zsdk_reader_error_filled)?.let {
                    errorIcon.setImageResource(it)
                }
            }
        }

        var errorMessage = error.message()
        // The message text holds a %@ placeholder for the minimum amount, and every occurrence is
        // replaced. For example, "Minimum is %@" with a formatted amount of 1.00 becomes "Minimum
        // is 1.00".
        if (error is PaymentError.BelowMinimumError) {
            val amount =
                formatAmount(error.currency, error.amount)
            errorMessage = errorMessage.replace("%@", "$amount")
        }

        this.errorTitle.setText(error.title())
        this.errorMessage.setText(errorMessage)

        startPostponedEnterTransition()
    }

    companion object : () -> PaymentFragment2 {

        override fun invoke(): PaymentFragment2 = PaymentErrorFragment()

        private const val CLOSE_SDK_DELAY = 3000L
        private const val MSG_CLOSE_SDK = 1
    }
}
