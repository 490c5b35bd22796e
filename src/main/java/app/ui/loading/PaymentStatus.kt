package app.ui.loading

import cardreader.feature.R

/** The outcomes a demo card payment can be driven to from the processing screen's list. */
enum class PaymentStatus(private val label: Int) : ActionItem {
    SuccessPaid(R.string.payment_status_success_paid),
    CancelledByCustomer(R.string.payment_status_cancelled_by_customer),
    TechnicalError(R.string.payment_status_technical_error);

    override fun labelResId(): Int = label
}
