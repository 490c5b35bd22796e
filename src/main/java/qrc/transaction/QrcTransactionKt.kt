/*
 * Maps QRC session errors to cancel reasons and assembles a QrcPaymentService for one checkout.
 * createTransaction first picks an HTTP client, wrapping it with a PaymentReferenceInterceptor
 * when the checkout has a reference. It then uses that same client both for the payment-start API
 * and for the session that sessionProvider creates on demand.
 */
package qrc.transaction

import app.logging.Logger2
import app.payment.ReaderStateSource
import app.qrc.socket.PaymentReferenceInterceptor
import app.qrc.socket.QrcApi
import app.qrc.socket.QrcSession
import app.qrc.socket.createSession
import app.qrc.socket.startPayment
import app.thread.Dispatcher
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import qrc.analytics.QrcAnalytics
import okhttp3.OkHttpClient

/**
 * Five technical error kinds collapse into TechnicalError, and only timeout and buyer cancellation
 * keep distinct reasons. The when has no else branch, so a new SessionError subtype will not
 * compile until it is mapped here.
 */
internal fun QrcSession.SessionError.toCancelReason(): QrcCancelReason = when (this) {
    is QrcSession.SessionError.ErrorCaptureIssue,
    is QrcSession.SessionError.ErrorIllegalState,
    is QrcSession.SessionError.ErrorFailedToHandle,
    is QrcSession.SessionError.ErrorFailed,
    is QrcSession.SessionError.ErrorUnknown -> QrcCancelReason.TechnicalError

    is QrcSession.SessionError.ErrorTimeout -> QrcCancelReason.TimeoutReason
    is QrcSession.SessionError.ErrorCancelled -> QrcCancelReason.CancelledByBuyer
}

internal fun QrcPaymentService.QrcServiceFactory.createTransaction(
    type: QrcPaymentType,
    checkout: QrcCheckoutInfo,
    readerStateSource: ReaderStateSource,
    httpClient: OkHttpClient,
    locationInfo: LocationInfo,
    analytics: QrcAnalytics,
    dispatcher: Dispatcher,
    logger: Logger2,
): QrcPaymentService = run {
    // When the checkout carries a reference, every request goes through a client that attaches it
    val client = checkout.reference
        ?.let(::PaymentReferenceInterceptor)
        ?.let { httpClient.newBuilder().addInterceptor(it).build() }
        ?: httpClient
    // startPayment receives the possibly wrapped client, so the reference interceptor also applies
    // to the start request.
    val api = startPayment(QrcApi.INSTANCE, type, checkout.id, client, logger)
    QrcTransactionImpl(
        data = checkout,
        client = readerStateSource,
        sessionApi = api,
        sessionProvider = {
            QrcSession.createSession(checkout.id, client, dispatcher, logger)
        },
        locationProvider = locationInfo,
        mutationListener = analytics,
        dispatcher = dispatcher,
        loggerFactory = logger
    )
}
