/*
 * Exposes the progress of one QR code payment to the UI as LiveData of QrcPaymentState. onStart
 * subscribes once to the transaction module's flow for this payment id, checkout and reference,
 * mapping each service state through CardStateMapper in stateOf. UI callbacks for back, dismiss
 * and finish then rewrite that state locally, and the back handler may also cancel the running
 * transaction. onCleared stops the subscription and releases the QR bitmap renderer, and
 * subclasses supply every dependency through the abstract properties.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.wrapScope
import app.logging.Logger2
import app.ui.feedback.BitmapLoader
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import qrc.activation.InfoLink
import qrc.activation.QrCodeLinks
import qrc.analytics.InfoLinkNavigator
import qrc.analytics.QrcAnalytics
import qrc.preferences.QrPreferences
import qrc.transaction.QrcCancelReason
import qrc.transaction.QrcPaymentFlow
import qrc.transaction.QrcPaymentFlow.QrcFlowState
import qrc.transaction.QrcPaymentService
import qrc.transaction.QrcTransactionModule
import qrc.transaction.CardStateMapper
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.UUID

/**
 * Base view model that maps the QR code payment flow to [QrcPaymentState].
 */
abstract class QrcPaymentViewModel : ViewModel() {

    /**
     * Lazy so that the abstract sessionRepository is only read after the subclass has initialised
     * it; the hashCode suffix tells this instance's log lines apart from other instances.
     */
    private val logger by lazy { sessionRepository.get("QrcPaymentViewModel-${hashCode()}") }

    abstract val sessionRepository: Logger2
    abstract val analytics: QrcAnalytics
    abstract val transactionFlow: QrcTransactionModule
    abstract val preferences: QrPreferences
    abstract val qrCodeRenderer: BitmapLoader
    abstract val links: QrCodeLinks
    abstract val termsNavigator: InfoLinkNavigator
    abstract val paymentId: UUID
    abstract val checkout: QrcCheckout
    abstract val checkoutReference: String?

    private val scope = wrapScope(viewModelScope)
    /**
     * Starting at InitialState is what lets onStart run its subscription only once.
     */
    private val state = MutableLiveData<QrcPaymentState>(QrcPaymentState.InitialState)

    private var viewModelJob: Job? = null

    fun onStart() {
        // Any later call, after the state has moved on, does nothing.
        if (state.value != QrcPaymentState.InitialState) return
        state.postValue(QrcPaymentState.StartingState)

        viewModelJob?.cancel()
        viewModelJob = (
            transactionFlow
                .scheduleTransaction(paymentId, checkout, checkoutReference)
                .onEach { flowState -> state.value = stateOf(flowState.state, flowState.transaction) }
        ).distinctUntilChanged().launchIn(scope)
    }

    /**
     * Initial and Starting map without touching the transaction; every other flow state
     * dereferences it with !!, so a null transaction there throws NullPointerException. Failures
     * reported by the service always arrive as non-retryable, and a QrCodePayloadFlowState passes
     * its payload on as the InProgressState message.
     */
    private fun stateOf(state: QrcPaymentService.QrcServiceState, transaction: QrcPaymentFlow?): QrcPaymentState = when (val flowState = CardStateMapper.toFlowState(state)) {
        QrcFlowState.InitialFlowState -> QrcPaymentState.InitialState
        QrcFlowState.StartingFlowState -> QrcPaymentState.StartingState
        else -> {
            logger.i("internalState: $state")
            logger.i("transaction: $transaction")
            val card = transaction!!.session
            when (flowState) {
                is QrcFlowState.CompletedFlowState -> QrcPaymentState.CompletedState(card, flowState.payment)
                is QrcFlowState.FailedFlowState -> QrcPaymentState.FailedState(false, card, flowState.reason)
                QrcFlowState.AuthorizingFlowState -> QrcPaymentState.AuthorizingState(card, transaction)
                is QrcFlowState.QrCodePayloadFlowState -> QrcPaymentState.InProgressState(flowState.payload, card, transaction)
                QrcFlowState.ScannedFlowState -> QrcPaymentState.ScannedState(card, transaction)
                else -> QrcPaymentState.InvalidState
            }
        }
    }

    fun getState(): MutableLiveData<QrcPaymentState> = state

    /**
     * Marks the state invalid before cancelling the subscription job and freeing the renderer.
     */
    override fun onCleared() {
        super.onCleared()

        logger.i("onCleared State: ${state.value}")
        state.value = QrcPaymentState.InvalidState
        viewModelJob?.cancel()
        qrCodeRenderer.release()
    }

    /**
     * A FailedState is copied with isRetryable set to true. Initial or Starting becomes
     * InvalidState. InProgress or Scanned become a non-retryable CancelledByMerchant failure, set
     * before the transaction is cancelled. Authorizing, Completed, Invalid and Finish are left
     * unchanged.
     */
    fun onBackPressed() {
        val current = state.value
        logger.i("### onBackPressed State: $current")

        when {
            current is QrcPaymentState.FailedState
            -> state.value = QrcPaymentState.FailedState(true, current.card, current.failure)
            current is QrcPaymentState.InitialState
                || current is QrcPaymentState.StartingState
            -> state.value = QrcPaymentState.InvalidState
            current is QrcPaymentState.InProgressState -> {
                state.value = QrcPaymentState.FailedState(false, current.card, QrcCancelReason.CancelledByMerchant)
                current.transaction.cancel()
            }
            current is QrcPaymentState.ScannedState -> {
                state.value = QrcPaymentState.FailedState(false, current.card, QrcCancelReason.CancelledByMerchant)
                current.transaction.cancel()
            }
        }
    }

    /**
     * A null bitmap is reported to analytics as a load failure, and any other result as a
     * successful load.
     */
    fun loadQrCode(payload: String, size: Int): Bitmap? = qrCodeRenderer
        .load(payload, size)
        .also { if (it != null) analytics.qrCodeLoaded() else analytics.qrCodeLoadFailed() }

    /**
     * Only a FailedState reacts here, being re-emitted as retryable; all other states are left as
     * they are.
     */
    fun onDismiss() {
        val current = state.value
        logger.i("dismiss State: $current")

        when {
            current is QrcPaymentState.FailedState
            -> state.value = QrcPaymentState.FailedState(true, current.card, current.failure)
        }
    }

    fun onRetry() {
        analytics.retryClicked()
    }

    fun onCancel() {
        analytics.cancelClicked()
    }

    /**
     * When links.urls has no entry for the link, the result is null and no navigator call is made.
     * Otherwise the navigation is recorded and an ACTION_VIEW intent for the URL is returned.
     */
    fun getLinkIntent(link: InfoLink) = links.urls[link]?.also {
        when (link) {
            InfoLink.READ_MORE -> termsNavigator.openReadMore()
            InfoLink.PRIVACY_TERMS -> termsNavigator.openPrivacyTerms()
            InfoLink.GENERAL_TERMS -> termsNavigator.openGeneralTerms()
            InfoLink.PAYMENT_TERMS -> termsNavigator.openPaymentTerms()
        }
    }?.let { Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(it) } }

    /**
     * Only from CompletedState: after a 1000 ms delay the state becomes FinishState, and the
     * launch on viewModelScope is cancelled if the view model is cleared first.
     */
    fun onPaymentFinished() {
        if (state.value is QrcPaymentState.CompletedState)
            viewModelScope.launch {
                delay(1000)
                state.value = QrcPaymentState.FinishState
            }
    }

    /**
     * Reads and clears the flag in one call, so a set flag yields true once and false afterwards.
     */
    fun consumeFlag(): Boolean =
        preferences.isFlagSet().also { if (it) preferences.setFlag(false) }
}
