/*
 * Payment screen that collects the cardholder's signature. onCreate delays the enter transition
 * for up to one second. onSignature fills in the amount, card and merchant details, then starts
 * the transition. The signature view's listener enables Confirm and Clear only while a signature
 * exists. Clear wipes the drawing and tracks an erased-signature analytics event. Confirm sends
 * the drawn signature as an upload action, and Close cancels the payment.
 */
package cardreader.ui

import accessibility.AccessibilityUtils
import analytics.Analytics.AnalyticsEvent
import android.content.Context
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.ui.ext.expandTouchTarget
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.DrawableIds
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.models.view.SignatureView
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.CardBrandMapper
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount
import java.util.concurrent.TimeUnit

class SignatureFragment : PaymentFragment2() {

    private lateinit var signatureView: SignatureView
    private lateinit var cardLastDigitsTextView: TextView
    private lateinit var signatureAmountTextView: TextView
    private lateinit var signatureMerchantNameTextView: TextView

    /**
     * Set only in onSignature, so clearing before any signature event tracks nothing.
     */
    private var signedPayment: AnalyticsEvent.ErasedSignature? = null
    private var onClear: () -> Unit = {
        signedPayment?.let {
            CardReaderFeature.container.ui.track(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        LayoutIds.fragment_signature_layout,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signatureView = view.findViewById(ViewIds.signature_view)
        cardLastDigitsTextView = view.findViewById(ViewIds.card_last_digits)
        signatureAmountTextView = view.findViewById(ViewIds.signature_amount)
        signatureMerchantNameTextView = view.findViewById(ViewIds.signature_merchant_name)
        // Speaks the screen description when the system accessibility service is available.
        requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
            ?.let { it as? AccessibilityManager }
            ?.let { AccessibilityUtils.announce(it, getString(StringIds.zsdk_cardreader_signature_description)) }

        val clearButton = view.findViewById<TextView>(ViewIds.clear_signature_view).apply {
            setOnClickListener(::onClearSignatureClick)
            expandTouchTarget()
        }

        view.findViewById<ImageView>(ViewIds.close_signature_view)
            .setOnClickListener(::onCancelPaymentClick)

        val confirmButton = view.findViewById<Button>(ViewIds.confirm_signature_view)
            .apply {
                setOnClickListener(::onConfirmPaymentClick)
            }
        signatureView.apply {
            // An empty signature disables Confirm and Clear. INVISIBLE rather than GONE keeps the
            // Clear button's space in the layout.
            setListener { isEmpty ->
                confirmButton.isEnabled = !isEmpty
                clearButton.isEnabled = !isEmpty
                clearButton.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
            }
            // Tiles the vector background in both directions; the non-null assertion throws if the
            // drawable cannot be created.
            background = VectorDrawableCompat.create(this@SignatureFragment.resources, DrawableIds.signature_background, null)
                .let { TiledBackgroundDrawable(it!!, Shader.TileMode.REPEAT) }
        }
    }

    override fun onSignature(state: PaymentEventState.RequireSignatureEvent) {
        signatureAmountTextView.text =
            formatAmount(state.paymentTransaction.currency, state.paymentTransaction.amount)
        // The spoken amount divides minor units by 100, so an amount of 1250 is read as 12.5
        // followed by the currency.
        signatureAmountTextView.contentDescription =
            "${state.paymentTransaction.amount / 100.0} ${state.paymentTransaction.currency}"
        cardLastDigitsTextView.text = state.card?.lastDigits
        // Only the start drawable is set: the brand icon goes before the digits, and no icon is
        // placed on the other sides.
        cardLastDigitsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            CardBrandMapper.toCardBrand(state.card?.brand),
            0, 0, 0
        )
        cardLastDigitsTextView.contentDescription =
            "${state.card?.brand}, ${state.card?.lastDigits}"
        signatureMerchantNameTextView.text = state.cardholder.label
        // Kept so a later Clear can report which transaction and reader the erased signature
        // belonged to.
        signedPayment = AnalyticsEvent.ErasedSignature(state.paymentTransaction, state.reader)

        // Releases the transition postponed in onCreate once the fields hold real data; otherwise
        // it starts after the one-second timeout.
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    private fun onClearSignatureClick(view: View) {
        signatureView.clearSignature()
        onClear()
    }

    private fun onCancelPaymentClick(view: View) {
        handleAction(PaymentAction.CancelAction)
    }

    private fun onConfirmPaymentClick(view: View) {
        handleAction(PaymentAction.UploadSignatureAction(signatureView.getSignature()))
    }

    /**
     * The companion is itself a no-argument function, so the class name can be passed anywhere a
     * SignatureFragment factory is expected.
     */
    companion object SignatureFragmentFactory : () -> SignatureFragment {

        override fun invoke() = SignatureFragment()
    }
}
