/*
 * Picks analytics category and label strings from the payment type and builds an activation event
 * bound to one payment session. It also turns each activation error into the event name reported
 * for it. This code only builds the event; what is sent, and when, is left to the returned object.
 */
package qrc.analytics

import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import telvavo.ActivationError
import java.util.UUID

/**
 * Exposes the private error-to-name mapping below, so callers outside this file get the same
 * names.
 */
internal fun activationErrorEventName(error: ActivationError): String = viewedReason(error)

internal fun ActivationEvent.Source.createActivationEvent(
    sessionId: UUID,
    type: QrcPaymentType,
    appInfo: AppInfo,
    eventLogger: EventTracker2,
): ActivationEvent {
    // Category and label come from two separate lookups; the third payment type throws
    // IllegalArgumentException here, before any event is built.
    val category = when (type) {
        QrcPaymentType.PayPal -> "PaypalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("ActivationAnalyticsReporter doesn't handle Klarna yet")
    }
    val label = when (type) {
        QrcPaymentType.PayPal -> "PayPalTelvaVo"
        QrcPaymentType.Venmo -> "VenmoTelvaVo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("ActivationAnalyticsReporter doesn't handle Klarna yet")
    }
    val config = Config(
        category = category,
        label = label,
    )

    return ActivationEventImpl(
        paymentSessionId = sessionId.toString(),
        config = config,
        sdkInfo = appInfo,
        eventLogger = eventLogger,
    )
}

private fun viewedReason(error: ActivationError) = when (error) {
    is ActivationError.FeatureNotEnabled -> "ViewedFeatureNotEnabled"
    is ActivationError.NoLocationAvailable -> "ViewedNoLocationAvailable"
    is ActivationError.SellerDataError -> "ViewedSellerDataError"
    is ActivationError.NetworkError -> "ViewedNetworkError"
    is ActivationError.BackendError -> "ViewedBackendError"
}
