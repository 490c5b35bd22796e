/*
 * Builds the transaction analytics object for one payment session, giving it a category and label
 * chosen from the payment type; that object attaches both to every event it sends.
 */
package qrc.analytics

import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import java.util.UUID

internal fun TransactionAnalytics.Source.createTransactionEvent(
    sessionId: UUID,
    type: QrcPaymentType,
    appInfo: AppInfo,
    eventLogger: EventTracker2,
): TransactionAnalytics {
    // The third payment type throws IllegalArgumentException here, before the label lookup runs.
    val category = when (type) {
        QrcPaymentType.PayPal -> "PaypalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("TransactionAnalyticsReporter doesn't handle Klarna yet")
    }

    val label = when (type) {
        QrcPaymentType.PayPal -> "PayPalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("TransactionAnalyticsReporter doesn't handle Klarna yet")
    }

    val config = Config(
        category = category,
        label = label,
    )

    return TransactionAnalyticsImpl(
        paymentSessionId = sessionId.toString(),
        config = config,
        sdkInfo = appInfo,
        eventLogger = eventLogger,
    )
}
