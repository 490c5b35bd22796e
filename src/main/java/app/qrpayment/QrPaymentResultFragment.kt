package app.qrpayment

import feedback.ResultStrings
import qrc.payment.ui2.QrcPaymentBaseFragment

/** The failed dev-mode QR payment. */
internal class QrPaymentResultFragment : QrcPaymentBaseFragment() {
    override val strings = ResultStrings()
}
