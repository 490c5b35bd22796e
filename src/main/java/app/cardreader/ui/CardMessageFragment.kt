/*
 * Shows a card message screen in the card-reader payment flow, driven by payment events that reach
 * the PaymentFragment2 overrides. The enter transition is postponed in onCreate and started by
 * whichever event handler runs first, so the screen appears once its content is set, or after one
 * second. Both handlers switch the icon and title to a retry message when the transaction asks for
 * another card, and only the card-inserted event can show the cancel button.
 */
package app.cardreader.ui

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import app.cardpayment.CardholderPrompt
import cardreader.R
import app.payment3.CardReaderPayment.PaymentEventState
import theming.resolveAttr
import java.util.concurrent.TimeUnit

class CardMessageFragment : PaymentFragment2() {

    private lateinit var messageIcon: ImageView
    private lateinit var messageTitle: TextView
    private lateinit var messageDescription: TextView
    private lateinit var cancelButton: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
        = inflater.inflate(R.layout.fragment_payment_card_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageIcon = view.findViewById(R.id.card_message_icon)
        messageTitle = view.findViewById(R.id.card_message_title)
        messageDescription = view.findViewById(R.id.card_message_description)
        cancelButton = view.findViewById(R.id.cancel_action)
        // -1f is both the default passed in and the value checked afterwards, so the layout's own
        // guideline position stays unless a different percent comes back.
        val guidelinePercent = guidelinePercent(this, -1f)
        if (guidelinePercent != -1f) {
            view.findViewById<Guideline>(R.id.relative_layout_guideline).setGuidelinePercent(guidelinePercent)
        }
        cancelButton.setOnClickListener(::onBackButtonClick)

        super.onViewCreated(view, savedInstanceState)
    }

    private fun onBackButtonClick(view: View) {
        activity?.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until an event handler calls startPostponedEnterTransition,
        // or for at most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCardInserted(state: PaymentEventState.PresentCardEvent) {
        showTryAnotherCardMessage(state.paymentTransaction.verificationMethod)
        // The cancel button appears only for the try-another-card prompt; any other prompt on a
        // card-inserted event hides it.
        cancelButton.isVisible = state.paymentTransaction.verificationMethod == CardholderPrompt.TryAnotherCard
        startPostponedEnterTransition()
    }

    override fun onPlainState(state: PaymentEventState.PlainStateEvent) {
        showTryAnotherCardMessage(state.paymentTransaction.verificationMethod)
        cancelButton.isVisible = false
        startPostponedEnterTransition()
    }

    /**
     * Other prompts leave the icon, title and description as the layout or an earlier call set
     * them; nothing here restores them.
     */
    private fun showTryAnotherCardMessage(verificationMethod: CardholderPrompt) {
        if (verificationMethod == CardholderPrompt.TryAnotherCard) {
            requireContext().theme.resolveAttr(R.attr.zsdk_reader_pin_error)?.let {
                messageIcon.setImageResource(it)
            }
            messageTitle.setText(R.string.zsdk_card_reader_transaction_retap_error_title)
            messageDescription.isVisible = false
        }
    }

    /**
     * The companion is a function that returns a new instance, so the class name can be passed
     * wherever a () -> PaymentFragment2 factory is expected.
     */
    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 = CardMessageFragment()
    }
}
