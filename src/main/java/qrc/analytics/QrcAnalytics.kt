package qrc.analytics

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import json.JsonObject2
import qrc.transaction.QrcCancelReason
import qrc.transaction.QrcPaymentService.QrcServiceAction
import qrc.transaction.QrcPaymentService.QrcServiceState

/**
 * What a QR payment reports to analytics: its state changes and the merchant's taps.
 */
interface QrcAnalytics {
    fun onTransition(oldState: QrcServiceState, newState: QrcServiceState, action: QrcServiceAction)

    fun qrCodeLoaded()

    fun qrCodeLoadFailed()

    fun retryClicked()

    fun cancelClicked()
}

/**
 * Turns a payment's transitions into the transaction events; taps go to the screen's tracker.
 */
internal class AnalyticsMapper(
    private val transaction: TransactionAnalytics,
    private val clicks: ViewedReasonTracker,
) : QrcAnalytics {

    override fun onTransition(oldState: QrcServiceState, newState: QrcServiceState, action: QrcServiceAction) {
        when (newState) {
            is QrcServiceState.FetchingUrlState -> transaction.sendInitializingTransaction()
            is QrcServiceState.HasSocketState.ScannedServiceState -> transaction.sendQrCodeScanned()
            is QrcServiceState.HasSocketState.ProcessedState -> transaction.sendPaymentConfirmed()
            is QrcServiceState.FetchingResultState -> transaction.sendPaymentAckStarted()
            is QrcServiceState.FailedServiceState -> when (val reason = newState.reason) {
                is QrcCancelReason.CancelledByBuyer -> transaction.sendCancelledByBuyer()
                is QrcCancelReason.CancelledByMerchant -> transaction.sendCancelledByMerchant()
                is QrcCancelReason.TimeoutReason -> transaction.sendWebsocketTimeout()
                is QrcCancelReason.LocationFetchFailed -> transaction.sendNoLocationAvailable()
                is QrcCancelReason.AboveMaximum -> transaction.sendAmountAboveMaximum()
                is QrcCancelReason.BelowMinimum -> transaction.sendAmountBelowMinimum()
                else -> transaction.sendErrorViewed(reason)
            }
            else -> Unit
        }
    }

    override fun qrCodeLoaded() = transaction.sendQrCodeViewed()

    override fun qrCodeLoadFailed() = transaction.sendQrCodeGenerationFailure()

    override fun retryClicked() = clicks.track("ClickedRetry")

    override fun cancelClicked() = clicks.track("ClickedCancel")

    companion object {
        fun create(transaction: TransactionAnalytics, clicks: ViewedReasonTracker): QrcAnalytics =
            AnalyticsMapper(transaction, clicks)
    }
}

/**
 * Reports what the merchant did on a payment screen, without a payment session id.
 */
class ViewedReasonTracker(private val category: String, private val label: String, private val tracker: EventTracker2) {

    fun track(eventName: String) {
        tracker.track(EventRecord(category, eventName, label, "APM", JsonObject2()))
    }

    companion object {
        fun create(type: QrcPaymentType, tracker: EventTracker2) = when (type) {
            QrcPaymentType.PayPal -> ViewedReasonTracker("PaypalQRC", "PayPalQRC", tracker)
            QrcPaymentType.Venmo -> ViewedReasonTracker("VenmoQRC", "VenmoQRC", tracker)
            QrcPaymentType.Klarna -> throw IllegalArgumentException("ViewedReasonTracker doesn't handle Klarna yet")
        }
    }
}
