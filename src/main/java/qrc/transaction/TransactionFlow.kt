/*
 * Pairs one service state with the payment flow behind it, if any.
 */
package qrc.transaction

internal data class TransactionFlow(
    val state: QrcPaymentService.QrcServiceState,
    val transaction: QrcPaymentFlow? = null,
)
