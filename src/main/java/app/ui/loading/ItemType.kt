package app.ui.loading

import qrc.R
import qrc.transaction.QrcCancelReason

/**
 * The outcomes a developer can pick for a dev-mode QR payment; [failure] is null for a paid one.
 */
enum class ItemType(private val label: Int, val failure: QrcCancelReason?) : ActionItem {
    SUCCESS(R.string.qrc_dev_success, null),
    CANCELLED_BY_BUYER(R.string.qrc_dev_cancelled_by_buyer, QrcCancelReason.CancelledByBuyer),
    TIMEOUT(R.string.qrc_dev_timeout, QrcCancelReason.TimeoutReason),
    NETWORK_ERROR(R.string.qrc_dev_network_error, QrcCancelReason.NetworkError),
    TECHNICAL_ERROR(R.string.qrc_dev_technical_error, QrcCancelReason.TechnicalError);

    override fun labelResId() = label
}
