/*
 * Builds a refund reporter for one payment session, and routes each refund failure reason to one
 * of four reporter calls. The routing takes an existing reporter, so a caller creates the reporter
 * first and then passes it in along with the reason.
 */
package qrc.analytics

import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import java.util.UUID

internal fun RefundReporter.Source.createRefundEvent(
    sessionId: UUID,
    type: QrcPaymentType,
    appInfo: AppInfo,
    eventLogger: EventTracker2,
): RefundReporter {
    val category = when (type) {
        QrcPaymentType.PayPal -> "PaypalQRC"
        QrcPaymentType.Venmo -> "VenmoQRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundAnalyticsReporter doesn't handle Klarna yet")
    }
    // These labels differ from the transaction labels only by the Refund suffix, while the
    // category strings are the same.
    val label = when (type) {
        QrcPaymentType.PayPal -> "PayPalQRCRefund"
        QrcPaymentType.Venmo -> "VenmoQRCRefund"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("RefundAnalyticsReporter doesn't handle Klarna yet")
    }

    val config = Config(
        category = category,
        label = label,
    )

    return RefundReporterImpl(
        paymentSessionId = sessionId.toString(),
        config = config,
        sdkInfo = appInfo,
        eventLogger = eventLogger,
    )
}

/**
 * Collapses eleven failure reasons into four reports. AlreadyRefunded, AmountTooHigh,
 * InsufficientFunds, NotFound, PartialRefundNotSupported and RefundExpired go to
 * reportRefundRejected. Failed and TechnicalError go to reportTechnicalFailure. NotAuthenticated
 * and NotAuthorized share reportNotAuthenticated, and NetworkError has its own call. A new reason
 * has to be placed in one of these buckets here.
 */
internal fun reportRefundFailure(reporter: RefundReporter, reason: RefundFailureReason) {
    when (reason) {
        is RefundFailureReason.AlreadyRefunded -> reporter.reportRefundRejected()
        is RefundFailureReason.AmountTooHigh -> reporter.reportRefundRejected()
        is RefundFailureReason.Failed -> reporter.reportTechnicalFailure()
        is RefundFailureReason.InsufficientFunds -> reporter.reportRefundRejected()
        is RefundFailureReason.NetworkError -> reporter.reportNetworkError()
        is RefundFailureReason.NotAuthenticated -> reporter.reportNotAuthenticated()
        is RefundFailureReason.NotAuthorized -> reporter.reportNotAuthenticated()
        is RefundFailureReason.NotFound -> reporter.reportRefundRejected()
        is RefundFailureReason.PartialRefundNotSupported -> reporter.reportRefundRejected()
        is RefundFailureReason.RefundExpired -> reporter.reportRefundRejected()
        is RefundFailureReason.TechnicalError -> reporter.reportTechnicalFailure()
    }
}
