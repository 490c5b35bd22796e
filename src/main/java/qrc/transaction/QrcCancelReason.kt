/*
 * Lists the reasons a QR-code payment can end without success as a closed set of singletons, plus
 * two cases that carry the offending amount.
 */
package qrc.transaction

/**
 * name feeds toString, so a reason prints as its label rather than the default class-and-hash
 * text.
 */
sealed class QrcCancelReason(private val name: String) {
    object ProductWithoutDescription : QrcCancelReason("ProductWithoutDescription")

    object FeatureNotEnabled : QrcCancelReason("FeatureNotEnabled")

    object LocationFetchFailed : QrcCancelReason("LocationFetchFailed")

    object SellerDataError : QrcCancelReason("SellerDataError")

    object NotAuthenticated : QrcCancelReason("NotAuthenticated")

    object CancelledByMerchant : QrcCancelReason("CancelledByMerchant")

    object NetworkError : QrcCancelReason("NetworkError")

    object BackendError : QrcCancelReason("BackendError")

    object TechnicalError : QrcCancelReason("TechnicalError")

    /**
     * The object is TimeoutReason but prints Timeout.
     */
    object TimeoutReason : QrcCancelReason("Timeout")

    object CancelledByBuyer : QrcCancelReason("CancelledByBuyer")

    object ActivationNotCompleted : QrcCancelReason("ActivationNotCompleted")

    /**
     * The amount is kept on the instance, but toString prints only AboveMaximum.
     */
    class AboveMaximum(val amount: Long) : QrcCancelReason("AboveMaximum")

    class BelowMinimum(val amount: Long) : QrcCancelReason("BelowMinimum")
    override fun toString() = name
}
