package qrc.analytics

import qrc.transaction.QrcCancelReason

/**
 * The analytics events of one QR payment session.
 */
interface TransactionAnalytics {
    fun sendWebsocketTimeout()
    fun sendCancelledByMerchant()
    fun sendQrCodeViewed()
    fun sendNoLocationAvailable()
    fun sendErrorViewed(reason: QrcCancelReason)
    fun sendAmountBelowMinimum()
    fun sendWebsocketError(errorType: String)
    fun sendInitializingTransaction()
    fun sendClientErrorViewed(reason: QrcCancelReason)
    fun sendAmountAboveMaximum()
    fun sendPaymentAckStarted()
    fun sendPaymentInfoViewed(paymentType: String?)
    fun sendInfoScreenClosed()
    fun sendQrCodeGenerationFailure()
    fun sendQrCodeScanned()
    fun sendInfoScreenViewed()
    fun sendCancelledByBuyer()
    fun sendPaymentConfirmed()

    companion object Source
}

/** The analytics category and label of a QR feature's events. */
internal data class Config(val category: String, val label: String)
