/*
 * Reports the screens, errors and state changes of a QR payment transaction as analytics events
 * through one tracker. Every send method goes through postEvent, which packs the session id, SDK
 * version and optional extras into a JSON object. It then tracks a record with the configured
 * category and label. Two events are sent at most once per instance, tracked through a shared set;
 * all others post on every call.
 */
package qrc.analytics

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import json.JsonObject2
import qrc.transaction.QrcCancelReason

internal class TransactionAnalyticsImpl(
    val paymentSessionId: String,
    val config: Config,
    val sdkInfo: AppInfo,
    val eventLogger: EventTracker2,
) : TransactionAnalytics {

    // Events that are reported at most once per instance
    private val reportedOnce: MutableSet<String> = mutableSetOf<String>()

    override fun sendWebsocketTimeout() {
        postEvent(eventName = "ViewedWebsocketTimeout")
    }

    override fun sendCancelledByMerchant() {
        postEvent(eventName = "ViewedCancelledByMerchant")
    }

    override fun sendQrCodeViewed() {
        val eventName = "ViewedQRCode"
        // add returns false once the name is already in the set, so only the first call on this
        // instance posts and later calls send nothing.
        if (reportedOnce.add(eventName)) {
            postEvent(eventName)
        }
    }

    override fun sendNoLocationAvailable() {
        postEvent(eventName = "ViewedNoLocationAvailable")
    }

    override fun sendErrorViewed(reason: QrcCancelReason) {
        val eventName = errorEventName(reason)
        postEvent(eventName = eventName)
    }

    override fun sendAmountBelowMinimum() {
        // Passes null for the session id, so this event's extra object gets a null session entry
        // instead of this instance's id.
        postEvent(eventName = "AmountBelowMinimum", paymentSessionId = null)
    }

    override fun sendWebsocketError(errorType: String) {
        postEvent(eventName = "ViewedWebsocketError", webSocketErrorType = errorType)
    }

    override fun sendInitializingTransaction() {
        postEvent(eventName = "ViewedInitializingTransaction")
    }

    /**
     * Uses the same mapping as sendErrorViewed, so both methods post the same name for the same
     * reason.
     */
    override fun sendClientErrorViewed(reason: QrcCancelReason) {
        val eventName = errorEventName(reason)
        postEvent(eventName = eventName)
    }

    override fun sendAmountAboveMaximum() {
        // Same null session id as the below-minimum event.
        postEvent(eventName = "AmountAboveMaximum", paymentSessionId = null)
    }

    override fun sendPaymentAckStarted() {
        postEvent(eventName = "ViewedPaymentAckStarted")
    }

    override fun sendPaymentInfoViewed(paymentType: String?) {
        // A null type becomes N/A, and the result is uppercased, so a type of card is reported as
        // CARD.
        val type = paymentType ?: "N/A"
        postEvent(eventName = "ViewedPaymentInfo", type = type.uppercase())
    }

    override fun sendInfoScreenClosed() {
        postEvent(eventName = "ClosedInfoScreen")
    }

    override fun sendQrCodeGenerationFailure() {
        val eventName = "ViewedQRCodeGenerationFailure"
        if (reportedOnce.add(eventName)) {
            postEvent(eventName = eventName)
        }
    }

    override fun sendQrCodeScanned() {
        postEvent(eventName = "ViewedQRCodeScanned")
    }

    override fun sendInfoScreenViewed() {
        postEvent(eventName = "ViewedInfoScreen")
    }

    override fun sendCancelledByBuyer() {
        postEvent(eventName = "ViewedCancelledByBuyer")
    }

    override fun sendPaymentConfirmed() {
        postEvent(eventName = "ViewedPaymentConfirmed")
    }

    /**
     * The session id defaults to this instance's id, and callers override it only to send null.
     * Each call builds a fresh extra object, so no data carries over between events.
     */
    private fun postEvent(
        eventName: String,
        paymentSessionId: String? = this.paymentSessionId,
        webSocketErrorType: String? = null,
        type: String? = null,
    ) {
        val extraInfo = JsonObject2()
        extraInfo.put("webSocketErrorType", webSocketErrorType)
        extraInfo.put("paymentSessionId", paymentSessionId)
        extraInfo.put("sdkVersionV2", sdkInfo.sdkVersion())
        extraInfo.put("type", type)
        // The fourth record field is the fixed string APM for every event from this class.
        eventLogger.track(
            EventRecord(config.category, eventName, config.label, "APM", extraInfo)
        )
    }

    /**
     * Several reasons share one name: BelowMinimum, AboveMaximum and NotAuthenticated all give
     * ViewedClientError, and SellerDataError, FeatureNotEnabled and TechnicalError all give
     * ViewedSellerDataError, so the event alone cannot tell those reasons apart.
     */
    private fun errorEventName(reason: QrcCancelReason) = when (reason) {
        is QrcCancelReason.CancelledByBuyer -> "ViewedCancelledByBuyer"
        is QrcCancelReason.CancelledByMerchant -> "ViewedCancelledByMerchant"
        is QrcCancelReason.BelowMinimum -> "ViewedClientError"
        is QrcCancelReason.AboveMaximum -> "ViewedClientError"
        is QrcCancelReason.TimeoutReason -> "ViewedWebsocketTimeout"
        is QrcCancelReason.ActivationNotCompleted -> "ViewedOnboardingNotCompleted"
        is QrcCancelReason.ProductWithoutDescription -> "ViewedMissingProductName"
        is QrcCancelReason.BackendError -> "ViewedBackendError"
        is QrcCancelReason.NetworkError -> "ViewedNetworkError"
        is QrcCancelReason.SellerDataError -> "ViewedSellerDataError"
        is QrcCancelReason.FeatureNotEnabled -> "ViewedSellerDataError"
        is QrcCancelReason.NotAuthenticated -> "ViewedClientError"
        is QrcCancelReason.LocationFetchFailed -> "ViewedNoLocationAvailable"
        is QrcCancelReason.TechnicalError -> "ViewedSellerDataError"
    }
}
