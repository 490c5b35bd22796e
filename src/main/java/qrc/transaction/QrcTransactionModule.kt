/*
 * Turns a QrcCheckout into a flow of transaction states for the signed-in account.
 * scheduleTransaction builds PaymentInfo from the session and hands the combined checkout data to
 * transactionFactory. It then relays the resulting service's states through performTransaction,
 * pairing each state with its service. When account data is missing, it emits a single idle state
 * instead. All of this work runs on Dispatchers.IO.
 */
package qrc.transaction

import app.diagnostics.Loggable
import app.diagnostics.logDebug
import app.user.SessionInfo
import com.torlatro.sdk.feature.qrc.transaction.PaymentInfo
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import okhttp3.OkHttpClient

class QrcTransactionModule(
    private val account: SessionInfo,
    httpClient: OkHttpClient,
    private val transactionFactory: (QrcCheckoutInfo) -> QrcPaymentService,
) : Loggable {

    /**
     * Returns null without an organization UUID or currency, which scheduleTransaction treats as an
     * unauthenticated account.
     */
    private fun buildPaymentInfo(): PaymentInfo? {
        // Currency.getInstance throws IllegalArgumentException when the currency name is not an
        // ISO 4217 code.
        return account.organizationUUID?.let { uuid -> account.currency?.let { PaymentInfo(Currency.getInstance(it.name), uuid) } }
    }

    /**
     * Subscribes to the service state, starts the service and emits its states until the flow completes
     */
    private fun performTransaction(
        paymentInfo: PaymentInfo,
        paymentService: QrcPaymentService,
    ): Flow<QrcPaymentService.QrcServiceState> =
        flow {
            CardStateHolder()
                .let { cardStateHolder ->
                    paymentService.state.addObserver(cardStateHolder)
                    // The observer is attached before StartAction so that states produced while
                    // starting are not missed.
                    paymentService.dispatch(QrcPaymentService.QrcServiceAction.StartAction)
                    // onCompletion removes the observer whether the collector finishes, fails or
                    // is cancelled.
                    emitAll(cardStateHolder.state.onCompletion { paymentService.state.removeObserver(cardStateHolder) })
                }
        }

    /**
     * Begin transaction
     */
    internal fun scheduleTransaction(
        txId: UUID,
        input: QrcCheckout,
        checkoutReference: String?,
    ): Flow<TransactionFlow> =
        flow {
            buildPaymentInfo().also { logDebug("Schedule transaction for: $it") }
                ?.let { paymentInfo ->
                    val info = QrcCheckoutData(txId, paymentInfo.currency, paymentInfo.reference, input, checkoutReference)
                    // The flow is cold, so each collection creates and starts a fresh service.
                    val service = transactionFactory(info)
                    emitAll(performTransaction(paymentInfo, service).map { TransactionFlow(it, service) })
                }
                ?: run {
                    logDebug("notAuthenticatedTransaction($txId)")
                    emit(IdleStateFactory.createIdleState(txId))
                }
        }.flowOn(Dispatchers.IO)
}
