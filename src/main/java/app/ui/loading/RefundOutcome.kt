package app.ui.loading

import qrc.R

/** The outcomes the dev-mode QR refund screen lets the developer pick. */
enum class RefundOutcome(private val label: Int) : ActionItem {
    SuccessPayPalRefund(R.string.qrc_dev_refund_paypal),
    SuccessVenmoRefund(R.string.qrc_dev_refund_venmo),
    RefundNotFound(R.string.qrc_dev_refund_not_found),
    InsufficientFunds(R.string.qrc_dev_refund_insufficient_funds),
    RefundFailed(R.string.qrc_dev_refund_failed);

    override fun labelResId() = label
}
