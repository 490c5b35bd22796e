/*
 * Drives a card refund screen. start stores the refund action once and fetches the card payment on
 * the IO dispatcher. The store's callback turns the outcome into a retrieval-failure action or a
 * StartAction carrying built RefundInfo, which updates the state exposed as LiveData. UI events
 * reach the same view model through dispatch.
 */
package app.refunds

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import lifecycle.ObservableUtils
import livedata.StateLiveDataAdapter
import weltanex.WeltaNexViewModel
import weltanex.WeltaNexViewModel.WeltaNexState
import weltanex.WeltaNexViewModel.WeltaNexAction
import kotlinx.coroutines.Dispatchers

class RefundsViewModel : ViewModel() {

    /**
     * Set only by start, and read later by fetch and the success callback.
     */
    private lateinit var action: CardAction.CardRefund

    private val scope = ObservableUtils.observeOnDefault(viewModelScope)

    private fun fetch(store: RefundStore) {
        scope.launch(Dispatchers.IO) {
            // With no payment reference the coroutine ends without dispatching anything, leaving
            // state unchanged.
            val id = action.paymentReferenceId() ?: return@launch
            requestInfo(id, store)
        }
    }

    // Results are reported through the view state; the continuation itself is never resumed.
    private suspend fun requestInfo(id: String, store: RefundStore) =
        suspendCancellableCoroutine<Unit> {
            store.retrieveCardPayment(id, object : RefundStore.RefundCallback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {

                override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                    weltaNex.dispatch(WeltaNexAction.RefundsResultAction.RetrievePaymentFailedAction(reason))
                }

                override fun onSuccess(payload: CardPaymentPayload) {
                    // Amount and reference come from the stored refund action, not the fetched
                    // payload.
                    val info =
                        RefundInfo.RefundInfoBuilder(payload)
                            .setAmount(action.amount())
                            .setReference(action.transactionReference())
                            .build()
                    weltaNex.dispatch(WeltaNexAction.StartAction(info))
                }
            })
        }

    private val weltaNex = WeltaNexViewModel()
    /**
     * Its initializer reads weltaNex, so it must stay declared below it.
     */
    val state: LiveData<WeltaNexState> = StateLiveDataAdapter.toLiveData(weltaNex.getState())

    fun start(action: CardAction.CardRefund, store: RefundStore) {
        // Only the first call takes effect, and later calls are ignored even with a different
        // action or store.
        if (::action.isInitialized) return
        this.action = action
        fetch(store)
    }

    fun dispatch(action: WeltaNexAction) = weltaNex.dispatch(action)
}
