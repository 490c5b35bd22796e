package devpayment

import app.qrpayment.QrPaymentFragment

/** The PayPal QR payment in dev mode: the developer picks the outcome. */
internal class PaymentFragment : qrc.payment.ui2.PaymentResultFragment() {
    override fun createContentFragment() = QrPaymentFragment()
}
