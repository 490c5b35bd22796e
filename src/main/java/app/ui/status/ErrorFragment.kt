/*
 * Shows a payment failure with a title, a message and an icon. Views are looked up in
 * onViewCreated and filled by showError, so showError must run after onViewCreated. Before that,
 * the lateinit fields throw UninitializedPropertyAccessException. CardPaymentFragment ensures this
 * by executing pending transactions before calling it. The close button finishes the whole host
 * activity.
 */
package app.ui.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt

class ErrorFragment : Fragment() {

    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var errorViewGradient: ImageView
    private lateinit var errorIcon: ImageView

    /**
     * Finishes the activity rather than popping this fragment, which ends the payment flow.
     */
    private fun closeOnClick(view: View) {
        requireActivity().finish()
    }

    fun showError(error: PaymentFailure) {

        // The gradient is removed from layout and the icon replaced on every call.
        errorViewGradient.visibility = View.GONE
        errorIcon.setImageResource(ColorRes.errorIcon)
        // For AmountLimit, every "%@" in the message is replaced with the amount built from currency() and amount().
        // Other errors show their message unchanged.
        val errMsg = if (error is PaymentFailure.AmountLimit) {
            val amountFormatted = CurrencyFormatKt.formatAmount(error.currency(), error.amount()).toString()
            error.message().replace("%@", amountFormatted)
        } else
            error.message()

        // The title always comes from error.title(), whatever the failure type.
        errorTitle.text = error.title()
        errorMessage.text = errMsg
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.errorFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        errorTitle = view.findViewById(ViewIds.errorTitle)
        errorMessage = view.findViewById(ViewIds.errorMessage)
        errorViewGradient = view.findViewById(ViewIds.errorViewGradient)
        errorIcon = view.findViewById(ViewIds.errorIcon)
        // The button is not kept in a field because only its listener is needed.
        val closeButton = view.findViewById<Button>(ViewIds.closeButton)
        closeButton.setOnClickListener { closeOnClick(it) }
    }
}
