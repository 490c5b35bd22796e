package ui.transition

import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2

/** The payment step before the payment starts: it shows nothing of its own over the host's background. */
class IdleScreen : PaymentFragment2() {
    companion object FACTORY : () -> IdleScreen {
        override fun invoke() = IdleScreen()
    }
}
