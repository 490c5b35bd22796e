package cardreader.ui

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2

/** The payment step while the reader starts the payment: it shows nothing of its own over the host's background. */
class ReaderPreparingFragment : PaymentFragment2() {
    companion object FACTORY : () -> ReaderPreparingFragment {
        override fun invoke() = ReaderPreparingFragment()
    }
}
