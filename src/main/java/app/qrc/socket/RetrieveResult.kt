package app.qrc.socket

import com.torlatro.sdk.feature.qrc.model.QrcPayment

/**
 * Result of fetching a payment. Only Payment carries a parsed payment.
 */
sealed class RetrieveResult {
    class Payment(val payment: QrcPayment) : RetrieveResult()
    object Unknown : RetrieveResult()
    object Forbidden : RetrieveResult()
    object NotFound : RetrieveResult()
    object Rejected : RetrieveResult()
}
