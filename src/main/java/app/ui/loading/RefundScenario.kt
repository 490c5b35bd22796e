package app.ui.loading

import cardreader.feature.R

/** The outcomes the dev-mode refund screen lets the developer pick. */
enum class RefundScenario(private val label: Int) : ActionItem {
    SuccessRefund(R.string.readerui_dev_refund_success),
    PaymentNotFound(R.string.readerui_dev_refund_not_found),
    NotRefundable(R.string.readerui_dev_refund_not_refundable),
    TechnicalError(R.string.readerui_dev_refund_technical_error);

    override fun labelResId() = label
}
