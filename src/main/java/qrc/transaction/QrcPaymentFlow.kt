/*
 * Describes a running QR-code payment that exposes its checkout session and can be cancelled, with
 * states ending in Completed, which holds the payment, or Failed, which holds a QrcCancelReason.
 */
package qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcPayment

abstract interface QrcPaymentFlow {
    sealed class QrcFlowState(private val name: String) {
        object InitialFlowState : QrcFlowState("Initial")

        object StartingFlowState : QrcFlowState("Starting")

        /**
         * Holds the payload string, but toString prints only QrCodePayload.
         */
        class QrCodePayloadFlowState(val payload: String) : QrcFlowState("QrCodePayload")

        object ScannedFlowState : QrcFlowState("Scanned")

        object AuthorizingFlowState : QrcFlowState("Authorizing")

        class CompletedFlowState(val payment: QrcPayment) : QrcFlowState("Completed")

        class FailedFlowState(val reason: QrcCancelReason) : QrcFlowState("Failed")

        override fun toString() = name
    }

    val session: CheckoutInfo

    fun cancel()
}
