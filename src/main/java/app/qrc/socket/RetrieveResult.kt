package app.qrc.socket

import com.torlatro.sdk.feature.qrc.model.QrcPayment

/**
 * Result of fetching a payment. Only Payment2 carries a parsed payment.
 */
sealed class RetrieveResult {
    class Payment2(val payment: QrcPayment) : RetrieveResult()
    object Unknown : RetrieveResult()
    object Forbidden : RetrieveResult()
    object NotFound : RetrieveResult()
    object Rejected : RetrieveResult()
}
