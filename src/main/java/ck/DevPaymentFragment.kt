package ck

import app.qrpayment.QrPaymentFragment

/** The Venmo QR payment in dev mode: the developer picks the outcome. */
internal class DevPaymentFragment : qrc.payment.ui2.PaymentResultFragment() {
    override fun createContentFragment() = QrPaymentFragment()
}
