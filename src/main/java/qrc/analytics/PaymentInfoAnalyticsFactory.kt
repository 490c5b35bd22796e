/*
 * Builds a payment-info event for one payment session, with an analytics category and label chosen
 * from the payment type and the session UUID stored as a string.
 */
package qrc.analytics

import app.sdk.info.AppInfo
import analytics.dispatch.EventTracker2
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import java.util.UUID

internal fun PaymentInfoEvent.Source.createPaymentInfoEvent(
    sessionId: UUID,
    type: QrcPaymentType,
    appInfo: AppInfo,
    eventLogger: EventTracker2,
): PaymentInfoEvent {
    // The third payment type throws IllegalArgumentException here, so the label lookup and event
    // construction never run for it.
    val category = when (type) {
        QrcPaymentType.PayPal -> "PaypalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("PaymentInfoAnalyticsReporter doesn't handle Klarna yet")
    }
    val label = when (type) {
        QrcPaymentType.PayPal -> "PayPalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("PaymentInfoAnalyticsReporter doesn't handle Klarna yet")
    }
    val config = Config(
        category = category,
        label = label,
    )

    return PaymentInfoEventImpl(
        paymentSessionId = sessionId.toString(),
        config = config,
        sdkInfo = appInfo,
        eventLogger = eventLogger,
    )
}
